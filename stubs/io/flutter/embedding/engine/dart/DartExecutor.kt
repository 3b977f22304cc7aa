// Stand-in for Flutter's DartExecutor: there is no Dart VM, so it is the messenger itself and
// routes calls by channel name between the Android side's handlers and the Dart side's.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Built with no arguments, while Flutter's DartExecutor takes a FlutterJNI and an AssetManager;
 * setDartHandler and sendFromDart exist only here.
 */
class DartExecutor : BinaryMessenger {
    private val androidHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Returns the executor itself, whereas Flutter's getBinaryMessenger returns a separate
     * DefaultBinaryMessenger.
     */
    val binaryMessenger: BinaryMessenger get() = this

    /**
     * Takes a MethodCallHandler, where Flutter's setMessageHandler takes a BinaryMessageHandler of
     * encoded ByteBuffers.
     */
    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) androidHandlers.remove(channel) else androidHandlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        route(dartHandlers[channel], call, callback)
    }

    /** The Dart side listens on [channel] for calls that Android invokes. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** The Dart side sends [call] on [channel]; the Android side's handler answers [result]. */
    fun sendFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        route(androidHandlers[channel], call, result)
    }

    // With nobody listening on a channel, Flutter answers the sender as not implemented.
    private fun route(handler: MethodChannel.MethodCallHandler?, call: MethodCall, result: MethodChannel.Result?) {
        val reply = result ?: object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        // The handler runs at once on the caller's thread, so any reply is given before send or
        // sendFromDart returns; in Flutter, replies arrive asynchronously.
        if (handler == null) reply.notImplemented() else handler.onMethodCall(call, reply)
    }
}
