/*
 * Rebuilds every stored alarm in AlarmManager after a boot, an OEM quick boot or an app
 * replacement, because alarms set through AlarmManager do not survive a reboot. onReceive walks
 * the preferences from AlarmHandler.getPrefs and turns each "alarm_<id>" record into a trigger
 * time. It then registers that time with setAlarmClock. One-shot records go to the next matching
 * clock time. Recurring records go through getNextRecurringAlarmTime, which scans forward one day
 * at a time against a weekday bitmask.
 */
package gr.velrarex.miaradio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar

/// Reschedules all alarms after device reboot, OEM quick-boot, or app update
class AlarmBootReceiver : BroadcastReceiver() {
    private val validActions = setOf(
        "android.intent.action.BOOT_COMPLETED",
        "android.intent.action.MY_PACKAGE_REPLACED",
        "android.intent.action.QUICKBOOT_POWERON",       // OEM quick boot
        "com.htc.intent.action.QUICKBOOT_POWERON"        // HTC
    )

    override fun onReceive(context: Context, intent: Intent) {
        // A null action is not in the set either, so stray broadcasts return here.
        if (intent.action !in validActions) return

        Log.d("AlarmBootReceiver", "Boot completed, re-scheduling alarms. Action: ${intent.action}")

        val prefs = AlarmHandler.getPrefs(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Keys such as pending_alarm_args don't start with alarm_ and are passed over. A key like
        // alarm_abc fails toIntOrNull and is skipped too.
        for (key in prefs.all.keys) {
            if (!key.startsWith("alarm_")) continue
            val alarmId = key.removePrefix("alarm_").toIntOrNull() ?: continue
            val alarmData = prefs.getString(key, null) ?: continue

            // Records are pipe-separated: hour, minute, then a weekday bitmask. Both "7|30" and
            // "7|30|0" give a one-shot alarm at 07:30, and an unreadable mask also counts as 0.
            val parts = alarmData.split("|")
            // Alarms with an unreadable hour or minute are skipped
            val hour = if (parts.isNotEmpty()) parts[0].toIntOrNull() ?: continue else 0
            val minute = if (1 < parts.size) parts[1].toIntOrNull() ?: continue else 0
            val days = if (2 < parts.size) parts[2].toIntOrNull() ?: 0 else 0

            val triggerTime = if (days == 0) {
                val cal = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    // Today while that time is still ahead, else tomorrow, as scheduleAlarm picks
                    if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
                }
                cal.timeInMillis
            } else {
                getNextRecurringAlarmTime(context, hour, minute, days)
            }

            val alarmIntent = Intent(context, AlarmReceiver::class.java).apply {
                putExtra("alarm_id", alarmId)
                // The per-id action and the request code alarmId match what AlarmReceiver builds.
                // With FLAG_UPDATE_CURRENT this is the same PendingIntent, so setAlarmClock
                // replaces an existing alarm rather than adding a second one.
                action = "com.miaradio.ALARM_FIRE_$alarmId"
            }
            val alarmPI = PendingIntent.getBroadcast(
                context, alarmId, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTime, AlarmHandler.showAppIntent(context, alarmId))
            alarmManager.setAlarmClock(alarmClockInfo, alarmPI)
            Log.d("AlarmBootReceiver", "Re-scheduled alarm $alarmId for ${AlarmHandler.formatTimeStr(hour, minute)}")
        }
    }

    /**
     * Bit 0 of days is Sunday through bit 6 Saturday, taken from DAY_OF_WEEK minus SUNDAY.
     * Starting today at hour:minute, it returns the first day whose bit is set and whose time is
     * still ahead. For example, with days = 10 (Monday and Wednesday) on a Monday after the alarm
     * time, Monday fails the time test, Tuesday's bit 4 is clear, and Wednesday is returned. If no
     * bit 0 to 6 is set, the time eight days ahead comes back.
     */
    private fun getNextRecurringAlarmTime(context: Context, hour: Int, minute: Int, days: Int): Long {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        for (i in 0..7) {
            val dow = cal.get(Calendar.DAY_OF_WEEK)
            val dayBit = 1 shl (dow - Calendar.SUNDAY)
            if ((days and dayBit) != 0 && cal.timeInMillis > System.currentTimeMillis()) {
                return cal.timeInMillis
            }
            cal.add(Calendar.DAY_OF_YEAR, 1)
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }
}
