// Stand-in for Flutter's FlutterFragmentActivity: it shows no Flutter view. As in Flutter, onCreate
// makes the engine and hands it to configureFlutterEngine; flutterEngine is where the Dart side's
// part reaches the messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Extends plain Activity here, where Flutter's class extends FragmentActivity and hosts a
 * FlutterFragment.
 */
open class FlutterFragmentActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty in this stub, while Flutter's default registers the app's generated plugins on the
     * engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
