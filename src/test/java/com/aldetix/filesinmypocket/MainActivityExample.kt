package com.aldetix.filesinmypocket

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: launches MainActivity as Android would, sharing the file given by -Dfile when there is
 * one, then calls it as the Dart side does and prints each reply.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityExample {
    @Test
    fun run() {
        val path = System.getProperty("file")
        val launch = if (path == null) {
            Intent(Intent.ACTION_MAIN)
        } else {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        println("share/getSharedFile: ${activity.call("share", "getSharedFile")}")
        println("clipboard/copyFileToClipboard: ${activity.call("clipboard", "copyFileToClipboard", mapOf("path" to path))}")
        println("clipboard/getClipboardContent: ${activity.call("clipboard", "getClipboardContent")}")
    }
}
