/*
 * Drives the alarm channel through DartSide.call the way Dart would, then checks what each method
 * leaves behind: the pipe-separated record in preferences, AlarmManager's alarm clock, started
 * activities, notifications, device facts and the music volume. JUnit builds a fresh instance for
 * each test, so every test gets its own DartSide whose MainActivity has already set up the
 * channel. Replies arrive as the value, "error:CODE" or "notImplemented".
 */
package gr.velrarex.miaradio

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmHandlerTest {
    private val dart = DartSide()
    private val prefs = AlarmHandler.getPrefs(dart.app)
    /**
     * Each read pops the next started activity from the shadow application. A second read gives
     * the following one, or null.
     */
    private val started get() = shadowOf(dart.app).nextStartedActivity

    @Test
    fun scheduleAlarmStoresRecordAndArmsAlarmClock() {
        val args = mapOf("id" to 5, "hour" to 7, "minute" to 30, "days" to 0, "label" to "Wake",
            "radio_station_name" to "Radio One", "radio_stream_url" to "http://stream")
        assertEquals(true, dart.call("scheduleAlarm", args))

        // Fields run
        // hour|minute|days|label|alarm_type|volume|radio_station_id|radio_stream_url|radio_station_name|music_file_id|music_file_path|music_file_title.
        // The omitted arguments come out as radio, 80, empty strings and -1.
        assertEquals("7|30|0|Wake|radio|80||http://stream|Radio One|-1||", prefs.getString("alarm_5", null))
        val alarm = dart.alarms.scheduledAlarms.single()
        assertEquals(next(7, 30).timeInMillis, alarm.triggerAtMs)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, intent.component!!.className)
        // The action carries the id, so each id gets its own PendingIntent, since PendingIntents
        // are matched on the intent's action but not on its extras.
        assertEquals("com.miaradio.ALARM_FIRE_5", intent.action)
        assertTrue(dart.showsApp(alarm))
    }

    @Test
    fun recurringAlarmWhoseTimePassedTodayRingsOnItsNextSelectedDay() {
        // Only today's weekday is selected, and 00:00 today is gone: a week later.
        val midnight = next(0, 0).apply { add(Calendar.DAY_OF_YEAR, -1) }
        // Calendar numbers Sunday as 1, so on a Wednesday (4) the mask is 1 shl 3 = 8.
        val today = 1 shl (midnight.get(Calendar.DAY_OF_WEEK) - 1)
        dart.call("scheduleAlarm", mapOf("id" to 6, "hour" to 0, "minute" to 0, "days" to today))

        // Today's only selected slot is gone, so the expected trigger is exactly seven days after
        // today's midnight.
        midnight.add(Calendar.DAY_OF_YEAR, 7)
        assertEquals(midnight.timeInMillis, dart.alarms.scheduledAlarms.single().triggerAtMs)
        assertTrue(dart.showsApp(dart.alarms.scheduledAlarms.single()))
    }

    @Test
    fun scheduleAndCancelWithoutIdAnswerErrors() {
        assertEquals("error:SCHEDULE_ERROR", dart.call("scheduleAlarm", mapOf("hour" to 7, "minute" to 0, "days" to 0)))
        assertEquals("error:CANCEL_ERROR", dart.call("cancelAlarm", mapOf<String, Any>()))
        assertTrue(dart.alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun cancelAlarmRemovesAlarmAndRecord() {
        dart.call("scheduleAlarm", mapOf("id" to 3, "hour" to 6, "minute" to 0, "days" to 0))
        assertEquals(true, dart.call("cancelAlarm", mapOf("id" to 3)))
        assertTrue(dart.alarms.scheduledAlarms.isEmpty())
        assertFalse(prefs.contains("alarm_3"))
    }

    @Test
    fun getPendingAlarmAnswersItsFieldsOnce() {
        // Empty station fields come back as empty strings, and the number fields are parsed back
        // to Int.
        prefs.edit().putString("pending_alarm_args", "6|5|2|Gym|music|60||||42|/m/a.mp3|Song").apply()
        val pending = dart.call("getPendingAlarm") as Map<*, *>
        assertEquals(mapOf("hour" to 6, "minute" to 5, "days" to 2, "label" to "Gym", "alarm_type" to "music",
            "volume" to 60, "radio_station_id" to "", "radio_stream_url" to "", "radio_station_name" to "",
            "music_file_id" to 42, "music_file_path" to "/m/a.mp3", "music_file_title" to "Song"), pending)
        // The first read removes pending_alarm_args, so the second one answers null.
        assertNull(dart.call("getPendingAlarm"))
    }

    @Test
    fun dismissAlarmClearsPendingAndNotificationButKeepsRecords() {
        prefs.edit().putString("pending_alarm_args", "6|5|0").putString("alarm_2", "6|5|0").apply()
        val nm = dart.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted by hand under the handler's own id and channel, so
        // dismissAlarm has one to cancel.
        nm.notify(AlarmHandler.NOTIFICATION_ID, Notification.Builder(dart.app, AlarmHandler.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).build())

        assertEquals(true, dart.call("dismissAlarm"))
        assertFalse(prefs.contains("pending_alarm_args"))
        assertTrue(prefs.contains("alarm_2"))
        assertNull(shadowOf(nm).getNotification(AlarmHandler.NOTIFICATION_ID))
    }

    @Test
    fun openPermissionSettingsStartsTheMatchingScreen() {
        val pkg = dart.app.packageName
        // full_screen_intent shares the app notification settings screen with notifications.
        val screens = mapOf(
            "overlay" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "exact_alarm" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            "battery_optimization" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "full_screen_intent" to Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        for ((permission, action) in screens) {
            assertEquals(true, dart.call("openPermissionSettings", mapOf("permission" to permission)))
            val intent = started
            // The permission name is passed as the assert message, so a failure names the entry
            // that broke.
            assertEquals(permission, action, intent.action)
            // A screen gets either package:<pkg> as its data or the EXTRA_APP_PACKAGE extra. The
            // battery optimization list is checked for neither.
            if (intent.data != null) assertEquals("package:$pkg", intent.data.toString())
            else if (action != Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS) assertEquals(pkg, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        // An unknown permission still answers true but starts no activity.
        assertEquals(true, dart.call("openPermissionSettings", mapOf("permission" to "camera")))
        assertNull(started)
    }

    @Test
    fun checkAllPermissionsReportsStatesMakerAndAutoStart() {
        // The reply gives these values lower-cased and flags the maker from them.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        var states = dart.call("checkAllPermissions") as Map<*, *>
        for (key in listOf("exact_alarm", "full_screen_intent", "overlay", "notifications", "battery_optimization"))
            assertTrue(key, states[key] is Boolean)
        assertEquals("xiaomi", states["manufacturer"])
        assertEquals("redmi", states["brand"])
        assertEquals(true, states["is_xiaomi"])
        assertEquals(false, states["is_huawei"])
        assertEquals(false, states["has_oem_autostart"])

        // Once that maker's auto-start activity resolves through the package manager,
        // has_oem_autostart turns true.
        shadowOf(dart.app.packageManager).addActivityIfNotPresent(ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        states = dart.call("checkAllPermissions") as Map<*, *>
        assertEquals(true, states["has_oem_autostart"])
    }

    @Test
    fun openAutoStartSettingsStartsFirstMakerScreenThatResolves() {
        // With no maker screen registered nothing resolves, so the call answers false and starts
        // nothing.
        assertEquals(false, dart.call("openAutoStartSettings", mapOf("setting" to "autostart")))
        assertNull(started)

        val huawei = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        val asus = ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")
        shadowOf(dart.app.packageManager).addActivityIfNotPresent(asus)
        shadowOf(dart.app.packageManager).addActivityIfNotPresent(huawei)
        // The component registered second is the one started, so the handler's own order of makers
        // decides, not registration order; a missing setting takes this maker path.
        assertEquals(true, dart.call("openAutoStartSettings", mapOf<String, Any>()))
        assertEquals(huawei, started.component)
    }

    @Test
    fun openAutoStartSettingsStartsTheNamedScreen() {
        assertEquals(true, dart.call("openAutoStartSettings", mapOf("setting" to "app_details")))
        val intent = started
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${dart.app.packageName}", intent.data.toString())

        // An unknown setting name answers false and starts nothing.
        assertEquals(false, dart.call("openAutoStartSettings", mapOf("setting" to "camera")))
        assertNull(started)
    }

    @Test
    fun setAlarmVolumeSetsThatShareOfMusicStream() {
        val audio = dart.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertEquals(true, dart.call("setAlarmVolume", mapOf("volume" to 40)))
        // Integer division: with a maximum of 15, the volume becomes 15 * 40 / 100 = 6.
        assertEquals(max * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the handler does not know is answered as not implemented.
        assertEquals("notImplemented", dart.call("snooze", mapOf("id" to 1)))
    }
}
