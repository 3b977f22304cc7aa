// Stand-in for Flutter's BinaryMessenger. With no Dart VM and no codec here, a message is the
// MethodCall itself and its reply comes back through a MethodChannel.Result.
package io.flutter.plugin.common

/**
 * Only these two members exist here. Flutter's interface also offers a send without a callback and
 * background task queues for handlers.
 */
interface BinaryMessenger {
    /** Registers the Android side's handler for calls that the Dart side sends on [channel]. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Hands [call] to whatever listens on [channel] on the Dart side. */
    fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
