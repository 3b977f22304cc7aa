/*
 * Bridges a Flutter alarm screen to Android's alarm, notification, audio and settings services
 * over one method channel. Dart calls arrive in onMethodCall and are routed by name. Scheduling
 * saves the alarm's fields as one pipe-joined string in private preferences under "alarm_<id>" and
 * books a setAlarmClock broadcast to AlarmReceiver; cancelling rebuilds the same PendingIntent
 * from the id so the system can match and drop it. A separate "pending_alarm_args" entry is read
 * once by getPendingAlarm and cleared by dismissAlarm. The other calls report permission and
 * vendor state, open the right settings screens, and set the music stream volume.
 */
package gr.velrarex.miaradio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar

/**
 * Must be built with an engine whose Dart side opens the same channel name; construction both
 * registers the handler and creates the notification channel, so no setup call is needed
 * afterwards.
 */
class AlarmHandler(private val activity: MainActivity, private val flutterEngine: FlutterEngine) : MethodChannel.MethodCallHandler {

    companion object {
        /**
         * Both sides must use this exact string, or every Dart call on the channel goes
         * unanswered.
         */
        const val CHANNEL = "com.miaradio.mia_radio/alarm"
        const val NOTIFICATION_CHANNEL_ID = "miaradio_alarms_v2"
        /**
         * Fixed id, so dismissAlarm can cancel the posted alarm notification without being told
         * which alarm it belongs to.
         */
        const val NOTIFICATION_ID = 9999
        private const val PREFS_NAME = "miaradio_alarms"
        private const val KEY_PENDING = "pending_alarm_args"

        /**
         * Every read and write in this class goes through this one preferences file, so stored
         * alarms and the pending entry share a namespace.
         */
        fun getPrefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /** What the system UI's upcoming-alarm entry opens: MainActivity, without firing the alarm. */
        fun showAppIntent(context: Context, id: Int): PendingIntent = PendingIntent.getActivity(context, id,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)

        /**
         * Converts 24-hour input to 12-hour text with a zero-padded minute: (0, 5) gives "12:05
         * AM", (12, 30) gives "12:30 PM", and (13, 7) gives "1:07 PM".
         */
        fun formatTimeStr(hour: Int, minute: Int): String {
            val h = if (hour > 12) hour - 12 else if (hour == 0) 12 else hour
            val ampm = if (hour >= 12) "PM" else "AM"
            return "$h:${if (minute < 10) "0$minute" else "$minute"} $ampm"
        }
    }

    init {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        // Runs once per handler, so the channel exists before any alarm notification can be posted
        // to it.
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = android.app.NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Alarm Notifications",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "MiaRadio alarm notifications"
            enableVibration(true)
            // The pattern alternates wait and vibrate times in milliseconds: no delay, then three
            // 500 ms buzzes separated by 200 ms pauses.
            vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 500)
            // No sound is attached to the channel, so the notification itself stays silent and
            // only vibrates.
            setSound(null, null)
        }
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // If a channel with this id already exists, this call does not replace its importance or
        // vibration settings.
        nm.createNotificationChannel(channel)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method name not listed here gets notImplemented, so Dart sees a missing-plugin error
        // rather than a silent no-op.
        when (call.method) {
            "scheduleAlarm" -> scheduleAlarm(call.arguments as Map<*, *>, result)
            "getPendingAlarm" -> getPendingAlarm(result)
            "cancelAlarm" -> cancelAlarm(call.arguments as Map<*, *>, result)
            "dismissAlarm" -> dismissAlarm(result)
            "openPermissionSettings" -> openPermissionSettings(call.arguments as Map<*, *>, result)
            "checkAllPermissions" -> checkAllPermissions(result)
            "openAutoStartSettings" -> openAutoStartSettings(call.arguments as Map<*, *>, result)
            "setAlarmVolume" -> setAlarmVolume(call.arguments as Map<*, *>, result)
            else -> result.notImplemented()
        }
    }

    private fun scheduleAlarm(args: Map<*, *>, result: MethodChannel.Result) {
        try {
            // id, hour, minute and days are required; a missing or non-Int value throws here and
            // is reported as SCHEDULE_ERROR. The optional fields below fall back to defaults
            // instead.
            val id = args["id"] as Int
            val hour = args["hour"] as Int
            val minute = args["minute"] as Int
            val days = args["days"] as Int
            val label = args["label"] as? String ?: ""
            val alarmType = args["alarm_type"] as? String ?: "radio"
            val volume = args["volume"] as? Int ?: 80
            val radioStationId = args["radio_station_id"] as? String ?: ""
            val radioStreamUrl = args["radio_stream_url"] as? String ?: ""
            val radioStationName = args["radio_station_name"] as? String ?: ""
            val musicFileId = args["music_file_id"] as? Int ?: -1
            val musicFilePath = args["music_file_path"] as? String ?: ""
            val musicFileTitle = args["music_file_title"] as? String ?: ""

            // The data is saved before the alarm is booked, and the same id later keys both the
            // saved entry and the PendingIntent.
            storeAlarmData(id, hour, minute, days, label, alarmType, volume, radioStationId, radioStreamUrl, radioStationName, musicFileId, musicFilePath, musicFileTitle)

            val alarmMgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // days == 0 means a one-time alarm at the next occurrence of hour:minute; any other
            // value is a weekday bitmask handled by getNextRecurringAlarmTime.
            if (days == 0) {
                val nextTime = getNextAlarmTime(hour, minute)
                val pendingIntent = createPendingIntent(id)
                
                // setAlarmClock shows in the status bar and wakes the device. Tapping its entry
                // there opens the app; the broadcast itself would fire the alarm at once.
                val alarmClockInfo = AlarmManager.AlarmClockInfo(nextTime, showAppIntent(activity, id))
                alarmMgr.setAlarmClock(alarmClockInfo, pendingIntent)
            } else {
                // Only the next matching day is booked here; nothing in this method books the
                // occurrences after it.
                val nextTime = getNextRecurringAlarmTime(hour, minute, days)
                val pendingIntent = createPendingIntent(id)
                val alarmClockInfo = AlarmManager.AlarmClockInfo(nextTime, showAppIntent(activity, id))
                alarmMgr.setAlarmClock(alarmClockInfo, pendingIntent)
            }

            result.success(true)
        } catch (e: Exception) {
            result.error("SCHEDULE_ERROR", e.message, null)
        }
    }

    /**
     * Cancelling needs only the id, because createPendingIntent gives back the same broadcast for
     * an id that was scheduled.
     */
    private fun cancelAlarm(args: Map<*, *>, result: MethodChannel.Result) {
        try {
            val id = args["id"] as Int
            val alarmMgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = createPendingIntent(id)
            alarmMgr.cancel(pendingIntent)
            // Besides removing the alarm from AlarmManager, this also cancels the PendingIntent
            // itself so it cannot be sent again.
            pendingIntent.cancel()
            clearAlarmData(id)
            result.success(true)
        } catch (e: Exception) {
            result.error("CANCEL_ERROR", e.message, null)
        }
    }

    private fun dismissAlarm(result: MethodChannel.Result) {
        try {
            // Clear stored alarm data
            val prefs = getPrefs(activity)
            // Only the shared pending entry is removed; the per-id "alarm_<id>" data stays, so the
            // alarm's settings remain stored.
            prefs.edit().remove(KEY_PENDING).apply()
            
            // Also cancel the notification
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.cancel(NOTIFICATION_ID)
            
            result.success(true)
        } catch (e: Exception) {
            result.error("DISMISS_ERROR", e.message, null)
        }
    }

    /**
     * Consumes the pending entry: it is removed before the parsed map is returned, so a second
     * call answers null until the entry is written again.
     */
    private fun getPendingAlarm(result: MethodChannel.Result) {
        val prefs = getPrefs(activity)
        val alarmData = prefs.getString(KEY_PENDING, null)
        if (alarmData != null) {
            prefs.edit().remove(KEY_PENDING).apply()
            result.success(parseAlarmArgs(alarmData))
        } else {
            result.success(null)
        }
    }

    private fun openPermissionSettings(args: Map<*, *>, result: MethodChannel.Result) {
        try {
            // Unknown or missing permission names fall through every branch and still answer true,
            // as does "exact_alarm" on versions below Android 12.
            when (args["permission"] as? String) {
                "overlay" -> {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
                "exact_alarm" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        intent.data = Uri.parse("package:${activity.packageName}")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                    }
                }
                "battery_optimization" -> {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
                "notifications" -> {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
                "full_screen_intent" -> {
                    // Open the app's notification settings
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
            }
            result.success(true)
        } catch (e: Exception) {
            result.error("SETTINGS_ERROR", e.message, null)
        }
    }

    /**
     * Request code id and an action ending in the id keep each alarm's broadcast distinct. Asking
     * again with the same id returns the existing PendingIntent, and FLAG_UPDATE_CURRENT refreshes
     * its extras.
     */
    private fun createPendingIntent(id: Int): PendingIntent {
        val intent = Intent(activity, AlarmReceiver::class.java)
        intent.putExtra("alarm_id", id)
        intent.action = "com.miaradio.ALARM_FIRE_$id"
        return PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Sets today's date to hour:minute with zeroed seconds; if that moment is not later than now
     * it moves one day on. At 08:30 an alarm for 08:30 therefore lands on tomorrow.
     */
    private fun getNextAlarmTime(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    /**
     * Bit (DAY_OF_WEEK - 1) of days marks a weekday, so Sunday is bit 0 (value 1) and Saturday bit
     * 6 (value 64). It walks forward from today and returns the first marked day whose hour:minute
     * is still in the future.
     */
    private fun getNextRecurringAlarmTime(hour: Int, minute: Int, days: Int): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Eight steps cover today plus a full week, so a same-weekday alarm whose time has passed
        // today is found next week. Example: on Monday at 09:00, days = 2 (Monday) and 07:00 skip
        // today and Tuesday to Sunday, then return next Monday at i = 7.
        for (i in 0 until 8) {
            val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
            val mask = 1 shl (dayOfWeek - 1)
            if ((days and mask) != 0 && cal.timeInMillis > System.currentTimeMillis()) return cal.timeInMillis
            cal.add(Calendar.DAY_OF_YEAR, 1)
            // The wall-clock fields are set again after each day step, so every candidate is
            // checked at hour:minute.
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
        }
        // Reached only when no bit 0 to 6 in days is set; the time returned is then hour:minute
        // eight days from today.
        return cal.timeInMillis
    }

    private fun storeAlarmData(
        id: Int, hour: Int, minute: Int, days: Int, label: String,
        alarmType: String,
        volume: Int,
        radioStationId: String,
        radioStreamUrl: String,
        radioStationName: String,
        musicFileId: Int,
        musicFilePath: String,
        musicFileTitle: String
    ) {
        val prefs = getPrefs(activity)
        // Fields are joined by "|" in a fixed order that parseAlarmArgs reads back by position, so
        // the two must change together.
        val alarmData = "${hour}|${minute}|${days}|${label}|$alarmType|$volume|$radioStationId|$radioStreamUrl|$radioStationName|$musicFileId|$musicFilePath|$musicFileTitle"
        // Writing the same id again overwrites that alarm's earlier entry.
        prefs.edit().putString("alarm_$id", alarmData).apply()
    }

    private fun clearAlarmData(id: Int) {
        val prefs = getPrefs(activity)
        prefs.edit().remove("alarm_$id").apply()
    }

    /**
     * Reads fields by position in storeAlarmData's order; missing trailing fields get defaults and
     * numeric fields that do not parse become null. Example: "7|30|0" gives hour 7, minute 30,
     * days 0, label "", alarm_type "radio", volume 80 and music_file_id -1.
     */
    private fun parseAlarmArgs(alarmData: String): Map<String, Any?> {
        val parts = alarmData.split("|")
        return mapOf(
            "hour" to parts.getOrElse(0) { "0" }.toIntOrNull(),
            "minute" to parts.getOrElse(1) { "0" }.toIntOrNull(),
            "days" to parts.getOrElse(2) { "0" }.toIntOrNull(),
            "label" to parts.getOrElse(3) { "" },
            "alarm_type" to parts.getOrElse(4) { "radio" },
            "volume" to parts.getOrElse(5) { "80" }.toIntOrNull(),
            "radio_station_id" to parts.getOrElse(6) { "" },
            "radio_stream_url" to parts.getOrElse(7) { "" },
            "radio_station_name" to parts.getOrElse(8) { "" },
            "music_file_id" to parts.getOrElse(9) { "-1" }.toIntOrNull(),
            "music_file_path" to parts.getOrElse(10) { "" },
            "music_file_title" to parts.getOrElse(11) { "" }
        )
    }

    // ── Battery Optimization & Permissions ─────────────────────────────────────

    private fun checkAllPermissions(result: MethodChannel.Result) {
        // Values are Booleans or Strings keyed by name, so the Dart side reads them as one map of
        // flags.
        val results = mutableMapOf<String, Any>()
        
        // Check exact alarm permission (Android 12+)
        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Versions without the runtime permission report true, so Dart can treat true as "nothing
        // to ask for".
        results["exact_alarm"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else true
        
        // Check full-screen intent permission (Android 14+)
        results["full_screen_intent"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.canUseFullScreenIntent()
        } else true
        
        // Check overlay permission
        results["overlay"] = Settings.canDrawOverlays(activity)
        
        // Check notification permission (Android 13+)
        results["notifications"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.areNotificationsEnabled()
        } else true
        
        // Check battery optimization
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // true means the app is already exempt from battery optimization.
        results["battery_optimization"] = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        
        // Detect manufacturer
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        results["manufacturer"] = manufacturer
        results["brand"] = brand
        results["is_huawei"] = manufacturer.contains("huawei") || brand.contains("huawei")
        results["is_honor"] = manufacturer.contains("honor") || brand.contains("honor")
        results["is_samsung"] = manufacturer.contains("samsung") || brand.contains("samsung")
        // Several brand names map to one flag, and the checks are substring matches, so a name
        // only has to contain one of them.
        results["is_xiaomi"] = manufacturer.contains("xiaomi") || manufacturer.contains("redmi") ||
                manufacturer.contains("poco") || brand.contains("xiaomi") ||
                brand.contains("redmi") || brand.contains("poco")
        results["is_vivo"] = manufacturer.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo")
        results["is_oppo"] = manufacturer.contains("oppo") || brand.contains("oppo")
        results["is_realme"] = manufacturer.contains("realme") || brand.contains("realme")
        results["is_oneplus"] = manufacturer.contains("oneplus") || brand.contains("oneplus")
        results["is_asus"] = manufacturer.contains("asus") || brand.contains("asus")
        results["is_letv"] = manufacturer.contains("letv") || brand.contains("letv")
        results["is_meizu"] = manufacturer.contains("meizu") || brand.contains("meizu")
        
        // Check if auto-start settings are available for this device
        val autoStartIntents = getAutoStartIntents()
        // True when at least one vendor auto-start screen in getAutoStartIntents resolves on this
        // device; a lookup that throws counts as not found.
        results["has_oem_autostart"] = autoStartIntents.any { intent ->
            try {
                activity.packageManager.resolveActivity(intent, 0) != null
            } catch (e: Exception) {
                false
            }
        }
        
        result.success(results)
    }

    private fun openAutoStartSettings(args: Map<*, *>, result: MethodChannel.Result) {
        try {
            // When "setting" is missing or not a String, this falls back to the vendor auto-start
            // screens.
            val settingType = args["setting"] as? String ?: "autostart"
            // The result tells Dart whether a screen was actually launched; unknown setting names,
            // "exact_alarm" below Android 12 and a device with no resolvable auto-start screen all
            // answer false.
            var opened = false
            
            when (settingType) {
                "autostart" -> {
                    // Try OEM-specific auto-start settings
                    val intents = getAutoStartIntents()
                    // Candidates are tried in list order and the first one that resolves and
                    // starts wins; a launch that throws is logged and the next candidate is tried.
                    for (intent in intents) {
                        try {
                            val resolveInfo = activity.packageManager.resolveActivity(intent, 0)
                            if (resolveInfo != null) {
                                activity.startActivity(intent)
                                opened = true
                                break
                            }
                        } catch (e: Exception) {
                            // Continue to next intent
                            Log.w("AlarmHandler", "Failed to launch auto-start intent: ${intent.component}")
                        }
                    }
                }
                "battery_optimization" -> {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    opened = true
                }
                "notifications" -> {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    opened = true
                }
                "overlay" -> {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    opened = true
                }
                "exact_alarm" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        intent.data = Uri.parse("package:${activity.packageName}")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        opened = true
                    }
                }
                "full_screen_intent" -> {
                    // Open the app's notification settings
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    opened = true
                }
                "app_details" -> {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:${activity.packageName}")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    opened = true
                }
            }
            
            result.success(opened)
        } catch (e: Exception) {
            Log.e("AlarmHandler", "openAutoStartSettings error: $e")
            result.error("SETTINGS_ERROR", e.message, null)
        }
    }

    /**
     * Builds explicit component intents for vendor auto-start or protected-app screens; list order
     * decides which is tried first, and most will not resolve on a given device.
     */
    private fun getAutoStartIntents(): List<Intent> {
        val intents = mutableListOf<Intent>()
        
        // Xiaomi / MIUI
        intents.add(Intent().setComponent(ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity")))
        // Each vendor gets more than one candidate here, so an absent screen falls through to the
        // next one.
        intents.add(Intent().setComponent(ComponentName("com.miui.securitycenter",
            "com.miui.applicationlock.ConfirmAutoStartActivity")))
        
        // Vivo (including iQOO)
        intents.add(Intent().setComponent(ComponentName("com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")))
        // iQOO specific
        intents.add(Intent().setComponent(ComponentName("com.iqoo.secure",
            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")))
        intents.add(Intent().setComponent(ComponentName("com.iqoo.secure",
            "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")))
        
        // Oppo / Realme
        intents.add(Intent().setComponent(ComponentName("com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity")))
        intents.add(Intent().setComponent(ComponentName("com.coloros.safecenter",
            "com.coloros.safecenter.startupapp.StartupAppListActivity")))
        intents.add(Intent().setComponent(ComponentName("com.oppo.safe",
            "com.oppo.safe.permission.startup.StartupAppListActivity")))
        
        // Huawei
        intents.add(Intent().setComponent(ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")))
        intents.add(Intent().setComponent(ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity")))
        intents.add(Intent().setComponent(ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")))
        
        // Honor
        intents.add(Intent().setComponent(ComponentName("com.hihonor.systemmanager",
            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")))
        intents.add(Intent().setComponent(ComponentName("com.hihonor.systemmanager",
            "com.hihonor.systemmanager.optimize.process.ProtectActivity")))
        
        // ASUS
        intents.add(Intent().setComponent(ComponentName("com.asus.mobilemanager",
            "com.asus.mobilemanager.autostart.AutoStartActivity")))
        intents.add(Intent().setComponent(ComponentName("com.asus.mobilemanager",
            "com.asus.mobilemanager.entry.FunctionActivity")))
        
        // LeEco
        intents.add(Intent().setComponent(ComponentName("com.letv.android.letvsafe",
            "com.letv.android.letvsafe.AutobootManageActivity")))
        
        // Meizu
        intents.add(Intent().setComponent(ComponentName("com.meizu.safe",
            "com.meizu.safe.security.SHOW_APPSEC"))
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("packageName", activity.packageName))
        
        // A new list is built on every call, so callers may change it freely.
        return intents
    }

    /**
     * Set the system volume for alarm playback.
     * Volume percent (0-100) is mapped to the device's STREAM_MUSIC range.
     */
    private fun setAlarmVolume(args: Map<*, *>, result: MethodChannel.Result) {
        try {
            // Defaults to 80 when the value is missing or not an Int.
            val volumePercent = args["volume"] as? Int ?: 80
            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Integer arithmetic truncates: a maximum of 15 at 80% gives 15 * 80 / 100 = 12, and
            // 33% gives 4. The clamp keeps percentages above 100 or below 0 inside 0..max.
            val targetVolume = (maxVolume * volumePercent / 100).coerceIn(0, maxVolume)
            // Flags 0 changes the level without showing the system volume UI or playing a feedback
            // sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
            Log.d("AlarmHandler", "Set volume to $targetVolume/$maxVolume ($volumePercent%)")
            result.success(true)
        } catch (e: Exception) {
            Log.e("AlarmHandler", "setAlarmVolume error: $e")
            result.error("VOLUME_ERROR", e.message, null)
        }
    }
}
