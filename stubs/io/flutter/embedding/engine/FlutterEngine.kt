// Stand-in for Flutter's engine: no Dart VM and no renderer, only the DartExecutor whose messenger
// carries the method channels.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Built without a Context here, whereas Flutter's FlutterEngine constructors all require one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
