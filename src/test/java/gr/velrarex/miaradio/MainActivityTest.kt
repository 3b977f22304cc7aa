/*
 * Checks MainActivity's part of the alarm channel. A launcher start sets up the handler and the
 * notification channel. An alarm intent reaching a running activity goes to Dart as onAlarmFired.
 * A cold start from an alarm intent stores the alarm and sends it to Dart once.
 */
package gr.velrarex.miaradio

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherStartsAppWithHandlerAndNotificationChannel() {
        val dart = DartSide()
        assertEquals(null, dart.call("getPendingAlarm"))
        val nm = dart.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel(AlarmHandler.NOTIFICATION_CHANNEL_ID))
    }

    /**
     * Schedules a one-shot alarm with id 2, fires it and returns the MainActivity intent that the
     * receiver started.
     */
    private fun alarmIntent(dart: DartSide) = dart.run {
        call("scheduleAlarm", mapOf("id" to 2, "hour" to 7, "minute" to 0, "days" to 0,
            "radio_station_name" to "Radio One", "radio_stream_url" to "http://stream"))
        fire(2)!!
    }

    @Test
    fun alarmIntentWhileRunningReachesDart() {
        val dart = DartSide()
        dart.controller.newIntent(alarmIntent(dart))

        val args = dart.fired.single() as Map<*, *>
        assertEquals(2, args["alarm_id"])
        assertEquals("Radio One", args["radio_station_name"])
        assertEquals("http://stream", args["radio_stream_url"])
    }

    @Test
    fun freshStartKeepsAlarmForDartAndSendsItAgainOnce() {
        val running = DartSide()
        val intent = alarmIntent(running)
        val prefs = AlarmHandler.getPrefs(running.app)
        // The first activity's pending copy is removed, so anything the second DartSide finds can
        // only come from handling the intent at start.
        prefs.edit().remove("pending_alarm_args").apply()

        // Dart listens only once the engine runs, after the alarm intent was handled
        val dart = DartSide(intent)
        // The stored record equals the intent's alarm_data extra.
        assertEquals(intent.getStringExtra("alarm_data"), prefs.getString("pending_alarm_args", null))
        assertTrue(dart.fired.isEmpty())

        // Called directly, as nothing in the test triggers it otherwise.
        dart.activity.sendPendingAlarmToFlutter()
        assertEquals("Radio One", (dart.fired.single() as Map<*, *>)["radio_station_name"])
        // A second send, and the same intent delivered again, add nothing: the alarm reaches Dart
        // once.
        dart.activity.sendPendingAlarmToFlutter()
        dart.controller.newIntent(dart.activity.intent)
        assertEquals(1, dart.fired.size)
    }
}
