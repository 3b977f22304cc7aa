/*
 * Handles an alarm broadcast at its trigger time. It wakes the screen under a wake lock, loads the
 * alarm's pipe-separated record from the AlarmHandler preferences and copies it to
 * pending_alarm_args. It then posts a full-screen alarm notification and also tries to start
 * MainActivity directly with the parsed fields as extras, so either path can bring the alarm into
 * the app. Recurring alarms are put back into AlarmManager for their next day, and the wake lock
 * is released at the end.
 */
package gr.velrarex.miaradio

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Calendar

/// Receives alarm broadcasts and launches the activity + shows notification
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without alarm_id, or carrying -1, end here before any wake lock is taken.
        val alarmId = intent.getIntExtra("alarm_id", -1)
        if (alarmId == -1) return

        // Wake the device while the alarm is being handled
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wakeLock = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "miaradio:alarm_wakelock"
        )
        // The timeout frees the lock after 60 s even if a later step throws before a release call
        // is reached.
        wakeLock.acquire(60_000L) // 60s timeout

        val prefs = AlarmHandler.getPrefs(context)
        val alarmData = prefs.getString("alarm_$alarmId", null)
        // With no record for this id, the lock is freed and nothing is shown, started or
        // rescheduled.
        if (alarmData == null) {
            wakeLock.release()
            return
        }

        // Fields by index: 0 hour, 1 minute, 2 weekday mask, 3 label, 4 type, 5 volume, 6 station
        // id, 7 stream URL, 8 station name, 9 music file id, 10 file path, 11 file title. A
        // missing field takes the default after else, so a bare "7|30" gives a radio alarm at
        // volume 80.
        val parts = alarmData.split("|")
        val hour = if (parts.isNotEmpty()) parts[0].toIntOrNull() ?: 0 else 0
        val minute = if (1 < parts.size) parts[1].toIntOrNull() ?: 0 else 0
        val recurringDays = if (2 < parts.size) parts[2].toIntOrNull() ?: 0 else 0
        val label = if (3 < parts.size) parts[3] else ""
        val alarmType = if (4 < parts.size) parts[4] else "radio"
        val volume = if (5 < parts.size) parts[5].toIntOrNull() ?: 80 else 80
        val radioStationId = if (6 < parts.size) parts[6] else ""
        val radioStreamUrl = if (7 < parts.size) parts[7] else ""
        val radioStationName = if (8 < parts.size) parts[8] else ""
        val musicFileId = if (9 < parts.size) parts[9].toIntOrNull() ?: -1 else -1
        val musicFilePath = if (10 < parts.size) parts[10] else ""
        val musicFileTitle = if (11 < parts.size) parts[11] else ""

        // Belt-and-suspenders: also store in SharedPreferences as pending args
        prefs.edit().putString("pending_alarm_args", alarmData).apply()

        // Show high-priority notification with fullScreenIntent
        showAlarmNotification(context, alarmId, hour, minute, label, alarmType, volume, radioStationId, radioStreamUrl, radioStationName, musicFileId, musicFilePath, musicFileTitle)

        // Attempt direct activity start — may be blocked, but the notification covers that
        try {
            // These are the extras MainActivity.handleAlarmIntent reads. alarm_fired must be true,
            // or that method ignores the intent.
            val activityIntent = Intent(context, MainActivity::class.java).apply {
                putExtra("alarm_id", alarmId)
                putExtra("alarm_fired", true)
                putExtra("alarm_data", alarmData)
                putExtra("alarm_type", alarmType)
                putExtra("radio_stream_url", radioStreamUrl)
                putExtra("radio_station_name", radioStationName)
                putExtra("radio_station_id", radioStationId)
                putExtra("music_file_path", musicFilePath)
                putExtra("music_file_title", musicFileTitle)
                putExtra("volume", volume)
                // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP with
                // SINGLE_TOP sends the intent to a running MainActivity through onNewIntent rather
                // than creating another instance.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            context.startActivity(activityIntent)
        } catch (e: Exception) {
            Log.w("AlarmHandler", "Direct activity start failed (expected on Vivo/Huawei): ${e.message}")
        }

        // For recurring alarms, schedule next occurrence
        if (recurringDays != 0) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // This runs after the alarm time, so today fails the future check. With only Monday
            // set, a Monday firing walks forward to next Monday on the eighth pass.
            val nextTime = getNextRecurringAlarmTime(context, hour, minute, recurringDays)
            val nextIntent = Intent(context, AlarmReceiver::class.java).apply {
                putExtra("alarm_id", alarmId)
                action = "com.miaradio.ALARM_FIRE_$alarmId"
            }
            // Same action, request code and flags as in AlarmBootReceiver, so the next occurrence
            // replaces the PendingIntent that just fired.
            val nextPI = PendingIntent.getBroadcast(
                context, alarmId, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmClockInfo = AlarmManager.AlarmClockInfo(nextTime, AlarmHandler.showAppIntent(context, alarmId))
            alarmManager.setAlarmClock(alarmClockInfo, nextPI)
        }

        wakeLock.release()
    }

    private fun showAlarmNotification(
        context: Context,
        alarmId: Int,
        hour: Int,
        minute: Int,
        label: String,
        alarmType: String,
        volume: Int,
        radioStationId: String,
        radioStreamUrl: String,
        radioStationName: String,
        musicFileId: Int,
        musicFilePath: String,
        musicFileTitle: String,
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // This intent carries only alarm_id and alarm_fired. handleAlarmIntent, if it receives it,
        // uses its defaults for type, URL and volume and finds no alarm_data, so the full record
        // exists only in pending_alarm_args as written by onReceive.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            putExtra("alarm_id", alarmId)
            putExtra("alarm_fired", true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Request code alarmId keeps each alarm's launch intent apart. One PendingIntent serves
        // both the tap and the full-screen launch.
        val pendingIntent = PendingIntent.getActivity(
            context, alarmId, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val timeStr = AlarmHandler.formatTimeStr(hour, minute)
        // A label of "Work" gives "Work - " followed by the formatted time. An empty label gives
        // "Alarm - " instead.
        val title = if (label.isNotEmpty()) "$label - $timeStr" else "Alarm - $timeStr"
        // Any type other than radio is treated as music.
        val body = if (alarmType == "radio") {
            if (radioStationName.isNotEmpty()) "Playing: $radioStationName" else "Radio alarm"
        } else {
            if (musicFileTitle.isNotEmpty()) "Playing: $musicFileTitle" else "Music alarm"
        }

        val notification = NotificationCompat.Builder(context, AlarmHandler.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setVibrate(longArrayOf(0, 500, 200, 500, 200, 500))
            .setSilent(true) // Don't play sound via the notification
            .build()

        // NOTIFICATION_ID is shared by all alarms, so a newer alarm's notification replaces an
        // older one that is still showing.
        notificationManager.notify(AlarmHandler.NOTIFICATION_ID, notification)
    }

    /**
     * Same weekday-bitmask search as in AlarmBootReceiver: bit 0 is Sunday through bit 6 Saturday.
     * It returns the first set day whose hour:minute is still in the future, checking up to eight
     * days.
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
