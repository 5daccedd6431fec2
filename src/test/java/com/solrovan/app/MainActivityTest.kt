/*
 * Tests the launcher activity under Robolectric through what its screen shows, its toasts, its
 * stored day and a local CloudApiStub server. Each test starts the app with launch(), drives it by
 * tapping buttons, feeding step-counter readings through the shadow SensorManager and rewriting
 * the stored dates, and then checks the resulting texts and progress values. Cloud tests point the
 * app at the server through the "solrovan.api" system property and poll with waitFor, because the
 * app syncs on background threads and posts its results to the main looper.
 */
package com.solrovan.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import cloud.CloudApiStub
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Starts the activity that the manifest names as launcher, as the launcher does. */
@Suppress("UNCHECKED_CAST")
internal fun launch(): ActivityController<Activity> {
    val context = RuntimeEnvironment.getApplication()
    // Throws on the !! if the manifest declares no launcher activity, so a broken manifest fails
    // every test here.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() drives the activity through create, start and resume, so its sensor listener is
    // registered before a test sends readings.
    return Robolectric.buildActivity(activityClass, intent).setup()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Held so tearDown can close the server even when a test fails partway through.
     */
    private var stub: CloudApiStub? = null

    @After
    fun tearDown() {
        stub?.stop()
        // Cleared so a later test in the same JVM does not reach the closed server of an earlier
        // one.
        System.clearProperty("solrovan.api")
    }

    private fun startStub(): CloudApiStub {
        // Port 0 lets the OS pick a free port, which port() then reads back for the URL.
        val started = CloudApiStub(0)
        stub = started
        System.setProperty("solrovan.api", "http://127.0.0.1:${started.port()}")
        return started
    }

    /** Waits a bounded time for the app's background threads, running what they post to the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        // The 5 s limit exceeds the 3 s timeout of the cloud check.
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            // Runs the main-thread work the app's background threads have posted, so the view text
            // can change between checks.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * These helpers use requireViewById, which throws rather than returning null when the layout
     * lacks the id.
     */
    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = requireViewById<Button>(id).performClick()
    private fun Activity.progress(id: Int) = requireViewById<ProgressBar>(id).progress
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /**
     * Read on every use rather than once, because each test gets a new application and so a new
     * SensorManager.
     */
    private val sensorManager get() =
        RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private fun addStepSensor(): Sensor =
        ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { shadowOf(sensorManager).addSensor(it) }

    private fun Sensor.read(steps: Float) =
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(this, floatArrayOf(steps)).build())

    /** Makes the stored day an earlier one, as when the app stays open past midnight. */
    private fun Activity.passMidnight() = getSharedPreferences("solrovan_prefs", Context.MODE_PRIVATE).edit()
        .putString("steps_date", "2000-01-01")
        .putString("water_date", "2000-01-01")
        .apply()

    @Test
    fun startShowsAnEmptyDayInManualModeWithoutASensor() {
        // No step sensor is added here, so the app has to show its manual mode.
        val activity = launch().get()

        assertTrue(activity is MainActivity)
        assertEquals("0", activity.text(R.id.tvStepsCount))
        assertEquals("0", activity.text(R.id.tvWaterAmount))
        assertEquals("Goal: 8,000 steps (0.0 km • ~0 kcal)", activity.text(R.id.tvStepGoalText))
        assertEquals("○ Pedometer (Manual mode)", activity.text(R.id.tvStepSensorStatus))
    }

    @Test
    fun manualStepsAddFiveHundredPerTap() {
        val activity = launch().get()

        activity.tap(R.id.btnAddStepsManual)
        activity.tap(R.id.btnAddStepsManual)

        // 500 + 500 = 1,000. The progress bar holds the raw step count.
        assertEquals("1,000", activity.text(R.id.tvStepsCount))
        assertEquals(1000, activity.progress(R.id.progressSteps))
        // Both values scale with the count: 1,000 steps give 0.8 km and ~55 kcal, against 0.0 km
        // and ~0 kcal at zero.
        assertEquals("Goal: 8,000 steps (0.8 km • ~55 kcal)", activity.text(R.id.tvStepGoalText))
        assertEquals("+500 steps added", ShadowToast.getTextOfLatestToast())
        // The activity is expected to have asked for ACTIVITY_RECOGNITION by the time of the tap.
        assertArrayEquals(
            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun stepSensorCountsFromTodaysFirstReadingWhileResumed() {
        val sensor = addStepSensor()
        val controller = launch()
        val activity = controller.get()
        assertTrue(shadowOf(sensorManager).hasListener(activity as MainActivity, sensor))

        // The day's first reading becomes the baseline, so the later reading counts from here:
        // 4400 − 1000 = 3,400.
        sensor.read(1000f)
        sensor.read(4400f)
        assertEquals("3,400", activity.text(R.id.tvStepsCount))

        activity.tap(R.id.btnAddStepsManual)
        // Manual steps add on top of sensor steps: 3,400 + 500 = 3,900.
        assertEquals("3,900", activity.text(R.id.tvStepsCount))
        assertEquals("Goal: 8,000 steps (3.1 km • ~214 kcal)", activity.text(R.id.tvStepGoalText))

        controller.pause()
        // Pausing is expected to unregister the listener.
        assertTrue(!shadowOf(sensorManager).hasListener(activity, sensor))
        controller.stop().destroy()

        // Started again, the screen keeps the counted steps; after a reboot the counter starts at 0.
        val again = launch().get()
        assertEquals("3,900", again.text(R.id.tvStepsCount))
        // A reading below the saved baseline is taken as a reset counter, so the full 200 is
        // added: 3,900 + 200 = 4,100.
        sensor.read(200f)
        assertEquals("4,100", again.text(R.id.tvStepsCount))
    }

    @Test
    fun waterAddsUpWithTheBarCappedAtTheGoalAndResets() {
        val activity = launch().get()

        activity.tap(R.id.btnAddWater250)
        activity.tap(R.id.btnAddWater500)
        activity.tap(R.id.btnAddWater750)
        // 250 + 500 + 750 = 1,500 ml.
        assertEquals("1,500", activity.text(R.id.tvWaterAmount))
        assertEquals(1500, activity.progress(R.id.progressWater))

        repeat(3) { activity.tap(R.id.btnAddWater750) }
        assertEquals("3,750", activity.text(R.id.tvWaterAmount))
        // Three more taps of 750 give 3,750 ml in the text, while the bar stops at 3,500.
        assertEquals(3500, activity.progress(R.id.progressWater))

        activity.tap(R.id.btnResetWater)
        assertEquals("0", activity.text(R.id.tvWaterAmount))
        assertEquals(0, activity.progress(R.id.progressWater))
    }

    @Test
    fun todaysTotalsStayForTheDayAndAnEarlierDayStartsAtZero() {
        val first = launch()
        first.get().tap(R.id.btnAddStepsManual)
        first.get().tap(R.id.btnAddWater250)
        first.pause().stop().destroy()

        val again = launch().get()
        // The totals are saved and restored for the same day across a new activity.
        assertEquals("500", again.text(R.id.tvStepsCount))
        assertEquals("250", again.text(R.id.tvWaterAmount))

        again.passMidnight()
        val nextDay = launch().get()
        // With the stored dates set to an earlier day, a fresh start shows zero for both totals.
        assertEquals("0", nextDay.text(R.id.tvStepsCount))
        assertEquals("0", nextDay.text(R.id.tvWaterAmount))
    }

    @Test
    fun anAppLeftOpenPastMidnightStartsTheNewDayAtZero() {
        val sensor = addStepSensor()
        val activity = launch().get()
        sensor.read(1000f)
        activity.tap(R.id.btnAddStepsManual)
        activity.tap(R.id.btnAddWater250)

        activity.passMidnight()
        // After the date change, the reading of 1200 starts a new baseline instead of counting 200
        // on top of the old day, so steps show 0.
        sensor.read(1200f)
        assertEquals("0", activity.text(R.id.tvStepsCount))
        activity.tap(R.id.btnAddWater250)
        assertEquals("250", activity.text(R.id.tvWaterAmount))
        // This reading leaves steps at 100 for the second day, which the next date change must
        // also discard.
        sensor.read(1300f)

        activity.passMidnight()
        activity.tap(R.id.btnAddStepsManual)
        // Only the manual 500 remain, so the new day starts from zero even without a sensor
        // reading.
        assertEquals("500", activity.text(R.id.tvStepsCount))
    }

    @Test
    fun confessionIsAbsolvedOnlyWhenTyped() {
        val activity = launch().get()
        val field = activity.requireViewById<EditText>(R.id.etConfession)
        val message = activity.requireViewById<TextView>(R.id.tvAbsolutionMessage)

        // Whitespace alone counts as empty, so no message is shown.
        field.setText("   ")
        activity.tap(R.id.btnAbsolve)
        assertEquals("Type your confession first!", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, message.visibility)

        field.setText("Two donuts")
        activity.tap(R.id.btnAbsolve)
        assertEquals(View.VISIBLE, message.visibility)
        assertTrue(message.text.startsWith("✨"))
        // A successful absolution clears the field.
        assertEquals("", field.text.toString())
        assertEquals("Absolution granted & synced!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cloudStatusFollowsTheServer() {
        val server = startStub()
        val controller = launch()
        val activity = controller.get()
        waitFor { activity.text(R.id.tvCloudStatus) == "● Cloud Synced" }

        server.stop()
        // The test relies on resume running the cloud check again, which now fails against the
        // stopped server.
        controller.pause().resume()
        waitFor { activity.text(R.id.tvCloudStatus) == "○ Offline Mode" }
    }

    @Test
    fun tapsSyncTodaysTotalsAndConfessionsToTheCloud() {
        val server = startStub()
        val sensor = addStepSensor()
        val activity = launch().get()
        sensor.read(1000f)
        // The first reading syncs a zero day, which shows that the baseline itself is not counted
        // as steps.
        waitFor { server.daily(today()) == CloudApiStub.Daily(0, 0) }
        sensor.read(4400f)
        waitFor { server.daily(today()) == CloudApiStub.Daily(3400, 0) }

        activity.tap(R.id.btnAddWater250)
        waitFor { server.daily(today()) == CloudApiStub.Daily(3400, 250) }
        activity.tap(R.id.btnAddStepsManual)
        waitFor { server.daily(today()) == CloudApiStub.Daily(3900, 250) }

        activity.requireViewById<EditText>(R.id.etConfession).setText("I said \"one\" \\ ate\ntwo")
        activity.tap(R.id.btnAbsolve)
        waitFor { server.confessions().isNotEmpty() }
        // The newline is expected to reach the server as a space, while the quote and backslash
        // must survive the app's JSON encoding unchanged.
        assertEquals(listOf(CloudApiStub.Confession(today(), "I said \"one\" \\ ate two")), server.confessions())
    }
}
