/*
 * Prints one alarm's whole round trip instead of asserting: the scheduling reply, the time
 * AlarmManager holds, the notification posted on firing, what onAlarmFired brings to Dart, the
 * pending alarm and the re-armed time.
 */
package gr.velrarex.miaradio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * The start (README): Robolectric opens MainActivity from the launcher, and this plays the Dart
 * side: it schedules an alarm, lets it fire and prints what reaches Dart. Not in the test run.
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun start() {
        val dart = DartSide()
        // Days 62 sets bits 1 to 5, Monday to Friday, since Sunday is bit 0.
        val alarm = mapOf("id" to 1, "hour" to 7, "minute" to 30, "days" to 62, "label" to "Weekdays",
            "radio_station_name" to "Radio One", "radio_stream_url" to "http://radio.example/one")
        println("scheduleAlarm $alarm -> ${dart.call("scheduleAlarm", alarm)}")
        println("AlarmManager holds an alarm clock for ${Date(dart.alarms.scheduledAlarms.single().triggerAtMs)}")

        val opened = dart.fire(1)!!
        val nm = dart.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(nm).getNotification(AlarmHandler.NOTIFICATION_ID)
        println("notification ${AlarmHandler.NOTIFICATION_ID} on ${shown.channelId}: " +
            "\"${shown.extras.getString(Notification.EXTRA_TITLE)}\" / \"${shown.extras.getString(Notification.EXTRA_TEXT)}\"")

        // Handing the started intent to the running activity is what sends onAlarmFired to the
        // Dart side.
        dart.controller.newIntent(opened)
        println("onAlarmFired ${dart.fired.single()}")
        println("getPendingAlarm -> ${dart.call("getPendingAlarm")}")
        println("re-armed for ${Date(dart.alarms.scheduledAlarms.single().triggerAtMs)}")
    }
}
