package com.ralmelin.compass

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.compass.data.dataStore
import com.ralmelin.compass.viewmodel.CompassViewModel
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

val app: Application get() = ApplicationProvider.getApplicationContext()
val sensorManager: SensorManager get() = app.getSystemService(SensorManager::class.java)!!

/**
 * Adds the given sensors to Robolectric's SensorManager, then starts MainActivity as the launcher
 * does. The settings file outlives each test in this JVM, so it is emptied first unless kept.
 */
fun launchApp(vararg sensorTypes: Int, keepSettings: Boolean = false): ActivityScenario<MainActivity> {
    if (!keepSettings) runBlocking { app.dataStore.edit { it.clear() } }
    // The factory is a JVM-wide singleton that keeps the first test's Application; each test has its own.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    sensorTypes.forEach { type ->
        val sensor = ShadowSensor.newInstance(type)
        shadowOf(sensor).setName("Test sensor $type")
        ReflectionHelpers.setField(sensor, "mVendor", "Robolectric")
        shadowOf(sensorManager).addSensor(sensor)
    }
    val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, MainActivity::class.java)
    return ActivityScenario.launch(intent)
}

fun ActivityScenario<MainActivity>.viewModel(): CompassViewModel {
    var viewModel: CompassViewModel? = null
    onActivity { viewModel = ViewModelProvider(it)[CompassViewModel::class.java] }
    return viewModel!!
}

/**
 * Sends a rotation vector that reads as the given azimuth and pitch (degrees), often enough that
 * any damping level has settled on it.
 */
fun sendRotation(azimuth: Float, pitch: Float = 0f, times: Int = 120) {
    val z = Math.toRadians(-azimuth / 2.0)
    val x = Math.toRadians(-pitch / 2.0)
    val values = floatArrayOf(
        (cos(z) * sin(x)).toFloat(), (sin(z) * sin(x)).toFloat(),
        (cos(x) * sin(z)).toFloat(), (cos(z) * cos(x)).toFloat()
    )
    sendEvent(Sensor.TYPE_ROTATION_VECTOR, values, times)
}

fun sendEvent(type: Int, values: FloatArray, times: Int = 1) {
    val sensor = sensorManager.getDefaultSensor(type)!!
    repeat(times) {
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.copyOf())
            .setTimestamp(System.nanoTime()).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
    }
}

/** Draws the activity's window into a bitmap (needs @GraphicsMode(NATIVE)); writes it as a PNG if a file is given. */
fun ActivityScenario<MainActivity>.capture(png: File? = null): Bitmap {
    lateinit var bitmap: Bitmap
    onActivity {
        val view = it.window.decorView
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
    }
    png?.let { file ->
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return bitmap
}
