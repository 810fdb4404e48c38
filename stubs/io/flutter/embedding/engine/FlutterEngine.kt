// Stand-in for the Flutter engine (the host program, not served by any registry reached here): it
// holds no Dart runtime, only the messenger through which channels are registered and called.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
