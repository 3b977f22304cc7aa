/*
 * Launches MainActivity under Robolectric and then takes Dart's place on the alarm channel. call
 * sends a method the way Dart would and reads its reply synchronously, fire lets an armed alarm go
 * off, and showsApp and next help assert on what AlarmManager holds.
 */
package gr.velrarex.miaradio

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar

/**
 * Plays the Dart side for the tests and the start example: MainActivity is opened by [intent], or
 * as the launcher opens it, and calls go both ways on the alarm channel through the engine's
 * messenger.
 */
class DartSide(intent: Intent? = null) {
    val app: Application = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** The arguments of each onAlarmFired that reached the Dart side. */
    val fired = mutableListOf<Any?>()

    init {
        // With no intent given, the launcher intent decides which class starts. The !! throws if
        // that intent or its component is missing.
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(start.component!!.className) as Class<MainActivity>
        // setup() drives the activity through create, start and resume, so the engine exists and
        // configureFlutterEngine has run before the Dart handler is set.
        controller = Robolectric.buildActivity(activityClass, start).setup()
        activity.flutterEngine.dartExecutor.setDartHandler(MainActivity.ALARM_CHANNEL, object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                // Only onAlarmFired is recorded. Android invokes without a reply callback, so the
                // notImplemented answer goes nowhere.
                if (call.method == "onAlarmFired") fired.add(call.arguments) else result.notImplemented()
            }
        })
    }

    /** Sends [method] as Dart does; the reply is its value, "error:CODE" or "notImplemented". */
    fun call(method: String, args: Any? = null): Any? {
        // This value survives only if no handler answers. DartExecutor runs handlers at once, so
        // any answer is in place by the return.
        var reply: Any? = "no reply"
        activity.flutterEngine.dartExecutor.sendFromDart(MainActivity.ALARM_CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    /**
     * A getter, so each read wraps the current system AlarmManager in its shadow.
     */
    val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /** Lets the alarm that AlarmManager holds for [id] fire, and returns the activity it started. */
    fun fire(id: Int): Intent? {
        // single throws unless exactly one armed alarm carries this id.
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra("alarm_id", -1) == id }
        alarms.fireAlarm(alarm)
        // Idling runs the receiver's queued work. Then the started activity, if any, is popped
        // from the shadow application.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    /** Whether tapping [alarm]'s entry in the system UI opens MainActivity rather than firing it. */
    fun showsApp(alarm: ShadowAlarmManager.ScheduledAlarm) = shadowOf(alarm.alarmClockInfo!!.showIntent)
        .let { it.isActivityIntent && it.savedIntent.component?.className == MainActivity::class.java.name }
}

/** The next hour:minute after now, as a Calendar. */
fun next(hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    // A time equal to now counts as passed, so 00:00 always gives tomorrow. Seconds and
    // milliseconds are zeroed so the result equals trigger times exactly.
    if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
}
