// Stand-in for the Flutter embedding's FlutterActivity. The Flutter engine and its Dart code are the
// host program and are not served by any registry reached here; this only makes one FlutterEngine
// when the activity is created, hands it to configureFlutterEngine and lets the Dart side reach it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine that the Dart side calls through; set in onCreate. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
