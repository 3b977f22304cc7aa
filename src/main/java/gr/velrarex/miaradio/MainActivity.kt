/*
 * Connects the Flutter app to alarm launches. configureFlutterEngine creates AlarmHandler and the
 * alarm MethodChannel, then handles the launching intent, and onNewIntent handles intents that
 * reach the running activity. handleAlarmIntent reads the extras set by AlarmReceiver, saves the
 * raw record to pending_alarm_args and invokes onAlarmFired on the Dart side. A copy of each
 * handled intent is kept so that sendPendingAlarmToFlutter can deliver it exactly once more.
 */
package gr.velrarex.miaradio

import android.content.Intent
import android.util.Log
import com.ryanheise.audioservice.AudioServiceFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : AudioServiceFragmentActivity() {
    private lateinit var alarmChannel: MethodChannel
    private lateinit var alarmHandler: AlarmHandler
    /**
     * Holds a copy of the last alarm intent handled, kept for one resend. It is null before any
     * alarm and after the resend.
     */
    private var pendingAlarmIntent: Intent? = null

    companion object {
        /**
         * This must equal the channel name the Dart side listens on, or onAlarmFired is never
         * received.
         */
        const val ALARM_CHANNEL = "com.miaradio.mia_radio/alarm"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        alarmHandler = AlarmHandler(this, flutterEngine)

        alarmChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            ALARM_CHANNEL
        )

        // onNewIntent() doesn't fire when app is launched fresh, so handle initial intent here.
        handleAlarmIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes this the activity's current intent, so getIntent later returns it with
        // alarm_fired already removed.
        setIntent(intent)
        handleAlarmIntent(intent)
    }

    private fun handleAlarmIntent(intent: Intent?) {
        if (intent == null) return
        // Ordinary launches without alarm_fired = true stop here. Removing that extra at the end
        // makes this check reject the same intent object a second time.
        if (!intent.getBooleanExtra("alarm_fired", false)) return

        // Extract all args from the intent extras (set by AlarmReceiver)
        val alarmId = intent.getIntExtra("alarm_id", -1)
        val alarmType = intent.getStringExtra("alarm_type") ?: "radio"
        val radioStreamUrl = intent.getStringExtra("radio_stream_url") ?: ""
        val radioStationName = intent.getStringExtra("radio_station_name") ?: ""
        val radioStationId = intent.getStringExtra("radio_station_id") ?: ""
        val musicFilePath = intent.getStringExtra("music_file_path") ?: ""
        val musicFileTitle = intent.getStringExtra("music_file_title") ?: ""
        val volume = intent.getIntExtra("volume", 80)
        val alarmData = intent.getStringExtra("alarm_data")

        // Belt-and-suspenders: store in SharedPreferences as pending args
        if (alarmData != null) {
            AlarmHandler.getPrefs(this).edit()
                .putString("pending_alarm_args", alarmData)
                .apply()
            Log.d("MainActivity", "Stored pending alarm args in SharedPreferences")
        }

        // Also try direct MethodChannel invocation
        val args = HashMap<String, Any>().apply {
            put("alarm_id", alarmId)
            put("alarm_type", alarmType)
            put("radio_stream_url", radioStreamUrl)
            put("radio_station_name", radioStationName)
            put("radio_station_id", radioStationId)
            put("music_file_path", musicFilePath)
            put("music_file_title", musicFileTitle)
            put("volume", volume)
        }

        try {
            // If configureFlutterEngine has not run yet, reading the lateinit channel would throw.
            // The check avoids that and leaves the prefs copy as the only delivery.
            if (::alarmChannel.isInitialized) {
                // No result callback is passed, so errors on the Dart side are not seen here.
                alarmChannel.invokeMethod("onAlarmFired", args)
                Log.d("MainActivity", "Invoked onAlarmFired via MethodChannel")
            } else {
                Log.d("MainActivity", "alarmChannel is null, relying on SharedPreferences fallback")
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "MethodChannel invoke failed, using SharedPreferences fallback: ${e.message}")
            // SharedPreferences fallback is already set above
        }

        // A copy keeps the flag, so sendPendingAlarmToFlutter can send this alarm again once
        pendingAlarmIntent = Intent(intent)
        // Clear the flag so we don't re-process
        intent.removeExtra("alarm_fired")
    }

    fun sendPendingAlarmToFlutter() {
        if (pendingAlarmIntent != null) {
            handleAlarmIntent(pendingAlarmIntent)
            // handleAlarmIntent has just stored a fresh copy in pendingAlarmIntent. Nulling it
            // after that call is what limits the resend to one.
            pendingAlarmIntent = null
        }
    }
}
