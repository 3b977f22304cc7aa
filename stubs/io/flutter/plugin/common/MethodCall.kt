// Stand-in for Flutter's MethodCall (the Flutter embedding is not served by a registry): a method
// name and its arguments, as the Dart side sent them.
package io.flutter.plugin.common

/**
 * Lacks Flutter's argument(key) and hasArgument(key) helpers; only the two fields exist.
 */
class MethodCall(val method: String, val arguments: Any?)
