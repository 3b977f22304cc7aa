// Stand-in for audio_service's AudioServiceFragmentActivity (a Flutter plug-in that no registry
// serves): the app's FlutterFragmentActivity, with no audio service behind it.
package com.ryanheise.audioservice

import io.flutter.embedding.android.FlutterFragmentActivity

/**
 * Unlike audio_service's class, this one overrides no provideFlutterEngine, so it gets no shared
 * engine.
 */
open class AudioServiceFragmentActivity : FlutterFragmentActivity()
