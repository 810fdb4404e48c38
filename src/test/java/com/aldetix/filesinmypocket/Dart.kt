package com.aldetix.filesinmypocket

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** One reply as the Dart side receives it. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false
    private var text = "no reply"

    override fun success(result: Any?) {
        value = result
        text = "success: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        notImplemented = true
        text = "notImplemented"
    }

    override fun toString() = text
}

/** Calls a method on one of MainActivity's channels the way the Dart side does. */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger.send(
        "com.filesinmypocket/$channel",
        MethodCall(method, arguments),
        reply
    )
    return reply
}
