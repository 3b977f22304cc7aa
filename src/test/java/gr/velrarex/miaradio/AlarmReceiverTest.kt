/*
 * Checks what happens when an alarm armed through scheduleAlarm fires. DartSide.fire hands the
 * alarm's PendingIntent to the shadow AlarmManager, idles the main looper and returns the activity
 * that was started. Each test then reads the notification under AlarmHandler.NOTIFICATION_ID, the
 * extras passed to MainActivity, and whether a re-armed alarm remains.
 */
package gr.velrarex.miaradio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    private val dart = DartSide()
    private val prefs = AlarmHandler.getPrefs(dart.app)
    private val notifications = shadowOf(dart.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun firedAlarmNotifiesStartsActivityAndRearmsRecurringAlarm() {
        dart.call("scheduleAlarm", mapOf("id" to 8, "hour" to 6, "minute" to 5, "days" to 127, "label" to "Wake",
            "radio_station_name" to "Radio One", "radio_stream_url" to "http://stream", "volume" to 70))
        // Kept to compare against the trigger time of the re-armed alarm.
        val firstTime = dart.alarms.scheduledAlarms.single().triggerAtMs

        val started = dart.fire(8)!!

        val notification = notifications.getNotification(AlarmHandler.NOTIFICATION_ID)
        assertEquals(AlarmHandler.NOTIFICATION_CHANNEL_ID, notification.channelId)
        // The title is label - h:mm AM/PM in 12-hour form, and the text names the radio station.
        assertEquals("Wake - 6:05 AM", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Playing: Radio One", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("alarm_fired", false))
        assertEquals("http://stream", started.getStringExtra("radio_stream_url"))
        assertEquals(70, started.getIntExtra("volume", 0))
        // The fired alarm's whole record is copied into pending_alarm_args, where getPendingAlarm
        // reads it.
        assertEquals(prefs.getString("alarm_8", null), prefs.getString("pending_alarm_args", null))
        // Fired ahead of time here, so its next time is still the first one
        assertEquals(firstTime, dart.alarms.scheduledAlarms.single().triggerAtMs)
        assertTrue(dart.showsApp(dart.alarms.scheduledAlarms.single()))
    }

    @Test
    fun oneShotMusicAlarmWithoutLabelIsNotRearmed() {
        dart.call("scheduleAlarm", mapOf("id" to 9, "hour" to 13, "minute" to 30, "days" to 0,
            "alarm_type" to "music", "music_file_title" to "Morning Song"))
        dart.fire(9)

        val notification = notifications.getNotification(AlarmHandler.NOTIFICATION_ID)
        // With no label the title falls back to Alarm, 13:30 shows as 1:30 PM, and a music alarm's
        // text names the file title.
        assertEquals("Alarm - 1:30 PM", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Playing: Morning Song", notification.extras.getString(Notification.EXTRA_TEXT))
        // Days 0 is one-shot, so firing leaves AlarmManager empty.
        assertTrue(dart.alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun alarmWhoseRecordIsGoneDoesNothing() {
        dart.call("scheduleAlarm", mapOf("id" to 4, "hour" to 6, "minute" to 0, "days" to 0))
        // Only the record is removed; the armed alarm stays, so it can still be fired.
        prefs.edit().remove("alarm_4").apply()

        // With no record the receiver starts no activity, posts no notification and stores no
        // pending alarm.
        assertNull(dart.fire(4))
        assertNull(notifications.getNotification(AlarmHandler.NOTIFICATION_ID))
        assertFalse(prefs.contains("pending_alarm_args"))
    }
}
