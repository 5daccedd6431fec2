/*
 * Tracks a daily step count and water intake, keeps both in SharedPreferences keyed by calendar
 * date, and posts each change to an HTTP server; it also sends typed confessions there and shows a
 * random canned reply. onCreate loads stored state, wires the buttons and starts a health check,
 * while the hardware step counter feeds onSensorChanged only between onResume and onPause. The
 * step total is a manual tally plus the distance of the latest counter reading from a per-day
 * baseline. Each step or water handler first runs resetStepsOnNewDay so stale values are cleared.
 * Every network call runs on its own thread and reports back through runOnUiThread.
 */
package com.solrovan.app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.solrovan.app.databinding.ActivityMainBinding
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Acts as its own SensorEventListener, so onResume registers this and onPause removes it with a
 * single unregisterListener(this) call.
 */
class MainActivity : AppCompatActivity(), SensorEventListener {

    /**
     * Created in onCreate before any setup runs; every handler reaches its views through it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * File solrovan_prefs holds steps_date, initial_boot_steps, manual_steps,
     * latest_hardware_steps, water_date and water_ml.
     */
    private lateinit var prefs: SharedPreferences

    private var sensorManager: SensorManager? = null
    /**
     * Stays null when the device has no step counter; then onResume registers nothing and only
     * manual steps count.
     */
    private var stepSensor: Sensor? = null

    /**
     * A value of -1 means there is no baseline for today; onSensorChanged takes the next reading
     * as the baseline, and until then calculateTodaySteps counts no hardware steps.
     */
    private var initialBootSteps = -1 // First device boot hardware step count of the day
    private var manualSteps = 0
    /**
     * Persisted on every sensor event so button taps, which bring no reading of their own, can
     * recompute the total from it.
     */
    private var latestHardwareSteps = 0 // Last step-counter reading, counted by taps between sensor events
    /**
     * Passed along with the step total so each daily POST carries both values.
     */
    private var currentWaterMl = 0

    private val waterGoalMl = 3500 // 3.5 liters daily goal
    /**
     * Also caps the value given to the steps progress bar.
     */
    private val stepGoal = 8000

    // Cloud Endpoint, overridden by the system property solrovan.api
    private val cloudApiBase = System.getProperty("solrovan.api", "https://solrovan-api.example")

    // Aoi-Themed Absolution Messages
    private val absolutionMessages = listOf(
        "✨ Sins forgiven. The calories have vanished into the spiritual realm. Drink 500ml of water and hit your steps!",
        "✨ Solrovan has absolved you. Aoi Todo approves of your caloric fuel for the next session. Keep marching forward!",
        "✨ Absolution granted. That sugar has been chemically transmuted into pure deadlift energy. Stay hydrated!",
        "✨ Sins wiped clean. No guilt, no stress. Just a clean plate and 8,000 steps today!"
    )

    /**
     * binding must exist before the setup calls touch views, and prefs must be opened before any
     * tracker reads stored state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = getSharedPreferences("solrovan_prefs", Context.MODE_PRIVATE)

        // Initialize Trackers
        setupStepTracker()
        setupWaterTracker()
        setupConfessionBox()

        // Initial Check Cloud Connection
        checkCloudHealth()
    }

    /**
     * Callers only test this string for equality against stored dates, so any mismatch is handled
     * as a new day.
     */
    private fun getTodayDateString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    // =========================================================================
    // 1. STEP COUNTER LOGIC (Hardware + Manual Fallback)
    // =========================================================================
    private fun setupStepTracker() {
        // Runs before the reads so the loaded values are already today's; on a new day they come
        // back as -1, 0 and the last stored reading.
        resetStepsOnNewDay()
        initialBootSteps = prefs.getInt("initial_boot_steps", -1)
        manualSteps = prefs.getInt("manual_steps", 0)
        latestHardwareSteps = prefs.getInt("latest_hardware_steps", 0)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null when the device has no such sensor.
        stepSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

        // Only the label changes; the manual button below works either way.
        if (stepSensor == null) {
            binding.tvStepSensorStatus.text = "○ Pedometer (Manual mode)"
            binding.tvStepSensorStatus.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
        }

        // Manual Step Button
        binding.btnAddStepsManual.setOnClickListener {
            // Checked on each tap so a tap after midnight starts the new day at 500 instead of
            // adding to yesterday's tally.
            resetStepsOnNewDay()
            manualSteps += 500
            prefs.edit().putInt("manual_steps", manualSteps).apply()
            // No sensor event comes with a tap, so the total reuses the last stored reading.
            val total = calculateTodaySteps(latestHardwareSteps)
            updateStepsUI(total)
            syncDailyToCloud(total, currentWaterMl)
            Toast.makeText(this, "+500 steps added", Toast.LENGTH_SHORT).show()
        }

        // Asks only on API 29 (Q) and later; earlier versions get no runtime prompt here.
        checkSensorPermission()
        // Shows the restored total before the first sensor event arrives.
        updateStepsUI(calculateTodaySteps(latestHardwareSteps))
    }

    // Reset daily counter on new calendar day: at start, and at the first count of the new day when
    // the app stays open past midnight. The next sensor reading becomes the new baseline.
    private fun resetStepsOnNewDay() {
        val today = getTodayDateString()
        // latestHardwareSteps is left untouched; with the baseline at -1 the next reading becomes
        // the new baseline, so steps counted before midnight drop out of today.
        if (prefs.getString("steps_date", "") != today) {
            initialBootSteps = -1
            manualSteps = 0
            prefs.edit()
                .putString("steps_date", today)
                .putInt("initial_boot_steps", -1)
                .putInt("manual_steps", 0)
                .apply()
        }
    }

    private fun checkSensorPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACTIVITY_RECOGNITION), 101)
            }
        }
    }

    private fun calculateTodaySteps(currentHardwareSteps: Int): Int {
        // If the reading is below the baseline (onSensorChanged moves the baseline after a reboot),
        // or there is no baseline yet, the hardware part is 0. For example, baseline 12,000 and
        // reading 15,400 with 500 manual steps gives 3,400 + 500 = 3,900.
        val hardwareCount = if (initialBootSteps != -1 && currentHardwareSteps >= initialBootSteps) {
            currentHardwareSteps - initialBootSteps
        } else {
            0
        }
        // manualSteps also holds hardware steps carried over from before a reboot by
        // onSensorChanged.
        return manualSteps + hardwareCount
    }

    private fun updateStepsUI(steps: Int) {
        binding.tvStepsCount.text = String.format(Locale.US, "%,d", steps)
        // Totals above 8,000 are passed as 8,000.
        binding.progressSteps.progress = steps.coerceAtMost(stepGoal)

        // Estimate metrics
        val km = steps * 0.8 / 1000.0
        // Uses 0.8 m per step; for example 10,000 steps gives 8.0 km and 550 kcal.
        val kcal = (steps * 0.055).toInt() // 0.055 kcal per step average
        binding.tvStepGoalText.text = String.format(Locale.US, "Goal: %,d steps (%.1f km • ~%d kcal)", stepGoal, km, kcal)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Null events and other sensor types are ignored.
        if (event == null || event.sensor?.type != Sensor.TYPE_STEP_COUNTER) return

        // The counter's running value since the last reboot, delivered as a float and truncated.
        val totalSteps = event.values[0].toInt()
        // Runs before the reboot check so that on a new day the baseline is already -1 and the
        // reboot branch is skipped.
        resetStepsOnNewDay()

        // The counter restarts at zero after a reboot: the steps it counted today before the reboot
        // are kept with the manual ones, and the new baseline is zero.
        if (initialBootSteps != -1 && totalSteps < latestHardwareSteps) {
            // Any drop in the reading is handled as a reboot, and latestHardwareSteps must be read
            // here before it is overwritten below. For example, baseline 12,000, last reading
            // 15,400, manual 500 and a new reading of 30 give manual 3,900, baseline 0 and a total
            // of 3,930.
            manualSteps += latestHardwareSteps - initialBootSteps
            initialBootSteps = 0
            prefs.edit().putInt("manual_steps", manualSteps).putInt("initial_boot_steps", 0).apply()
        }
        latestHardwareSteps = totalSteps
        prefs.edit().putInt("latest_hardware_steps", totalSteps).apply()

        // Reset baseline if date changed (resetStepsOnNewDay cleared it) or first boot of day
        if (initialBootSteps == -1) {
            // After a reboot the baseline is 0, so this is skipped; otherwise the first reading of
            // the day, say 12,000, makes today's hardware part 0.
            initialBootSteps = totalSteps
            prefs.edit()
                .putInt("initial_boot_steps", initialBootSteps)
                .apply()
        }

        val todaySteps = calculateTodaySteps(totalSteps)
        updateStepsUI(todaySteps)
        // Every sensor event starts another POST on a fresh thread.
        syncDailyToCloud(todaySteps, currentWaterMl)
    }

    /**
     * Accuracy changes play no part in the count.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // =========================================================================
    // 2. WATER TRACKER LOGIC
    // =========================================================================
    private fun setupWaterTracker() {
        val today = getTodayDateString()
        val savedWaterDate = prefs.getString("water_date", "")

        // Water uses its own date key, checked here at start and again in addWater.
        if (savedWaterDate != today) {
            currentWaterMl = 0
            prefs.edit().putString("water_date", today).putInt("water_ml", 0).apply()
        } else {
            currentWaterMl = prefs.getInt("water_ml", 0)
        }

        updateWaterUI()

        binding.btnAddWater250.setOnClickListener { addWater(250) }
        binding.btnAddWater500.setOnClickListener { addWater(500) }
        binding.btnAddWater750.setOnClickListener { addWater(750) }
        binding.btnResetWater.setOnClickListener {
            // Runs the step reset so the step total sent below belongs to today.
            resetStepsOnNewDay()
            currentWaterMl = 0
            saveWater()
            updateWaterUI()
            // Sends a water value of 0 explicitly.
            syncDailyToCloud(calculateTodaySteps(latestHardwareSteps), 0)
        }
    }

    private fun addWater(amount: Int) {
        // Keeps the step total sent below in line with today.
        resetStepsOnNewDay()
        // Past midnight yesterday's water is not carried into the new day.
        if (prefs.getString("water_date", "") != getTodayDateString()) currentWaterMl = 0
        // For example 3,400 + 250 gives 3,650 in the text, while the bar gets the cap of 3,500.
        currentWaterMl += amount
        saveWater()
        updateWaterUI()
        syncDailyToCloud(calculateTodaySteps(latestHardwareSteps), currentWaterMl)
    }

    private fun saveWater() {
        // Stamps today's date on every save so the date check in addWater matches for the rest of
        // the day.
        prefs.edit()
            .putString("water_date", getTodayDateString())
            .putInt("water_ml", currentWaterMl)
            .apply()
    }

    private fun updateWaterUI() {
        binding.tvWaterAmount.text = String.format(Locale.US, "%,d", currentWaterMl)
        binding.progressWater.progress = currentWaterMl.coerceAtMost(waterGoalMl)
    }

    // =========================================================================
    // 3. ABSOLUTION / CONFESSION BOX LOGIC
    // =========================================================================
    private fun setupConfessionBox() {
        binding.btnAbsolve.setOnClickListener {
            // Trimmed, so input made only of whitespace is rejected.
            val confession = binding.etConfession.text.toString().trim()
            if (confession.isEmpty()) {
                Toast.makeText(this, "Type your confession first!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Generate a random absolution message
            val randomMessage = absolutionMessages[Random.nextInt(absolutionMessages.size)]
            // Random.nextInt(size) yields an index from 0 to 3 over the four messages.
            binding.tvAbsolutionMessage.text = randomMessage
            binding.tvAbsolutionMessage.visibility = View.VISIBLE
            // Clearing is fine because the trimmed text was copied into confession above.
            binding.etConfession.setText("")

            // Sync to cloud server in background
            syncConfessionToCloud(confession)
            // Shown as soon as the thread starts, before any response arrives.
            Toast.makeText(this, "Absolution granted & synced!", Toast.LENGTH_SHORT).show()
        }
    }

    // =========================================================================
    // 4. HTTP API CLOUD SYNC IMPLEMENTATION
    // =========================================================================
    private fun checkCloudHealth() {
        // Network I/O is not allowed on Android's main thread, so it runs here and views are
        // updated back on the main thread through runOnUiThread.
        Thread {
            try {
                val url = URL("$cloudApiBase/health")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                // Reading responseCode sends the request. A 200 sets Cloud Synced, any other code
                // leaves the label as it was, and any exception, including a timeout after 3
                // seconds, shows Offline Mode.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    runOnUiThread {
                        binding.tvCloudStatus.text = "● Cloud Synced"
                        binding.tvCloudStatus.setTextColor(ContextCompat.getColor(this, R.color.accent_green))
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                runOnUiThread {
                    binding.tvCloudStatus.text = "○ Offline Mode"
                    binding.tvCloudStatus.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
                }
            }
        }.start()
    }

    private fun syncDailyToCloud(steps: Int, waterMl: Int) {
        Thread {
            try {
                val url = URL("$cloudApiBase/api/daily/sync")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; utf-8")
                conn.doOutput = true
                conn.connectTimeout = 3500
                conn.readTimeout = 3500

                // For example steps 3930 and water 750 produce "steps":3930,"water_ml":750 after
                // the date field.
                val payload = """{"date":"${getTodayDateString()}","steps":$steps,"water_ml":$waterMl}"""
                conn.outputStream.use { os ->
                    val input = payload.toByteArray(Charsets.UTF_8)
                    os.write(input, 0, input.size)
                }

                // Failures leave the status label unchanged.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    runOnUiThread {
                        binding.tvCloudStatus.text = "● Cloud Synced"
                        binding.tvCloudStatus.setTextColor(ContextCompat.getColor(this, R.color.accent_green))
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                // Ignore network failure in background
            }
        }.start()
    }

    private fun syncConfessionToCloud(confession: String) {
        Thread {
            try {
                val url = URL("$cloudApiBase/api/confess")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; utf-8")
                conn.doOutput = true
                conn.connectTimeout = 3500
                conn.readTimeout = 3500

                // Escape backslashes and quotes for JSON, flatten line breaks
                val cleanConfession = confession.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", " ").replace("\n", " ")
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again: a"b\c becomes a\"b\\c.
                val payload = """{"date":"${getTodayDateString()}","confession":"$cleanConfession"}"""
                conn.outputStream.use { os ->
                    val input = payload.toByteArray(Charsets.UTF_8)
                    os.write(input, 0, input.size)
                }
                // The value is discarded; reading it completes the exchange so the request is
                // actually sent.
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                // Ignore network failure in background
            }
        }.start()
    }

    // =========================================================================
    // LIFECYCLE MANAGEMENT
    // =========================================================================
    override fun onResume() {
        super.onResume()
        // Paired with onPause so counter events arrive only while the screen is visible.
        stepSensor?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        // Runs on every resume, including right after onCreate's own check, so a launch makes two
        // health requests.
        checkCloudHealth()
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
    }
}
