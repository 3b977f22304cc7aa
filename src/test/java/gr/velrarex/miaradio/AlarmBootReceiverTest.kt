/*
 * Checks that a boot broadcast rebuilds AlarmManager's alarms from the alarm records in
 * AlarmHandler's preferences. Each test writes records straight into those preferences, broadcasts
 * through the application, then reads back which alarm ids AlarmManager holds and their trigger
 * times.
 */
package gr.velrarex.miaradio

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmBootReceiverTest {
    private val dart = DartSide()
    private val prefs = AlarmHandler.getPrefs(dart.app)

    private fun broadcast(intent: Intent) {
        dart.app.sendBroadcast(intent)
        // Broadcast delivery is queued on the main looper, so without idling the receiver would
        // not have run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The alarm ids that AlarmManager holds, with their trigger times. */
    private fun armed() = dart.alarms.scheduledAlarms.associate {
        // An alarm's id comes from the alarm_id extra of its PendingIntent, or -1 when that extra
        // is absent.
        shadowOf(it.operation).savedIntent.getIntExtra("alarm_id", -1) to it.triggerAtMs
    }

    /** The hour and minute [hours] from now. */
    private fun inHours(hours: Int) = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hours) }
        .let { it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE) }

    @Test
    fun bootRearmsEveryAlarmRecordAtItsNextTime() {
        val ahead = inHours(1)
        val passed = inHours(-1)
        // A record is hour|minute|days|label. Days 0 gives a one-shot alarm, and 127 sets all
        // seven day bits.
        fun record(time: Pair<Int, Int>, days: Int) = "${time.first}|${time.second}|$days|Wake"
        prefs.edit()
            .putString("alarm_1", record(ahead, 0))
            .putString("alarm_2", record(passed, 0))
            .putString("alarm_3", record(ahead, 127))
            .putString("alarm_x", record(ahead, 0))
            .putString("alarm_4", "seven|0|0")
            .putString("settings", record(ahead, 0))
            .apply()

        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        val armed = armed()
        // alarm_x has no numeric id, alarm_4's hour is not a number and settings is no alarm key,
        // so only ids 1 to 3 are armed.
        assertEquals(setOf(1, 2, 3), armed.keys)
        // A one-shot alarm rings at its next time: today while that is still ahead, else tomorrow
        assertEquals(next(ahead.first, ahead.second).timeInMillis, armed[1])
        assertEquals(next(passed.first, passed.second).timeInMillis, armed[2])
        assertEquals(next(ahead.first, ahead.second).timeInMillis, armed[3])
        assertTrue(dart.alarms.scheduledAlarms.all { dart.showsApp(it) })
    }

    @Test
    fun quickBootRearmsButOtherActionsAreSkipped() {
        prefs.edit().putString("alarm_5", "6|0|0").apply()

        // setClass sends TIME_SET to the receiver explicitly, yet nothing gets armed for that
        // action.
        broadcast(Intent("android.intent.action.TIME_SET").setClass(dart.app, AlarmBootReceiver::class.java))
        assertTrue(armed().isEmpty())

        broadcast(Intent("com.htc.intent.action.QUICKBOOT_POWERON"))
        assertEquals(setOf(5), armed().keys)
    }
}
