/*
 * Builds what the vehicle finder shows about the phone's location, draws the direction ring, and
 * reads the phone's compass heading. The presentation composable keeps a wall-clock state that
 * ticks once per second while tracking is active; each tick recomposes and passes fresh wall-clock
 * and elapsed-realtime values to the presentation builder. The direction graphic rotates an arrow
 * by a bearing from the UI state. The heading composable registers a rotation vector listener only
 * while active, and shifts its magnetic azimuth to true north using the geomagnetic declination at
 * the latest fix.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import kotlinx.coroutines.delay

/**
 * Returns a presentation that is rebuilt on every recomposition; while active, the ticking clock
 * forces one recomposition per second.
 */
@Composable
internal fun rememberFinderPhoneLocationPresentation(
    active: Boolean,
    availability: LocationAvailability?,
    phoneRawFix: DeviceLocationFix?,
    phoneFix: FinderPhoneLocationQuality,
    requiredAccuracyMeters: Double,
): FinderPhoneLocationPresentation {
    val clock = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on active, so the loop restarts when tracking resumes; when inactive it exits at once
    // and the clock keeps its last value.
    LaunchedEffect(active) {
        while (active) {
            clock.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }
    return finderPhoneLocationPresentation(
        fix = phoneRawFix,
        quality = phoneFix,
        maximumAccuracyMeters = requiredAccuracyMeters,
        now = clock.longValue,
        elapsedRealtime = SystemClock.elapsedRealtime(),
        availability = availability ?: LocationAvailability.TEMPORARILY_UNAVAILABLE,
        trackingActive = active,
    )
}

/** Ring with an arrow that points from the phone towards the car when a bearing is known. */
@Composable
internal fun VehicleFinderDirectionGraphic(
    state: VehicleFinderUiState,
    hasLocation: Boolean,
    onDirectionClick: (Any) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null when there is no location or the bearing is NaN or infinite, so the idle dot is drawn
    // instead of the arrow.
    val bearing = state.bearingDegrees?.takeIf { hasLocation && it.isFinite() }
    Canvas(modifier.clickable { onDirectionClick(state) }) {
        // The ring is inset by 2 px so that its 3 px stroke stays inside the canvas.
        val radius = minOf(size.width, size.height) / 2f
        drawCircle(Color.White.copy(alpha = 0.25f), radius - 2f, style = Stroke(width = 3f))
        if (bearing == null) {
            drawCircle(Color.White.copy(alpha = 0.55f), radius * 0.12f)
        } else {
            // The arrow is built pointing up and rotated clockwise about the centre, so 0° points
            // up and 90° points right.
            rotate(bearing.toFloat()) {
                val arrow = Path().apply {
                    // With radius 50 the tip sits 35 px above the centre, the back corners 15 px
                    // to each side and 20 px below, and the notch 10 px below.
                    moveTo(center.x, center.y - radius * 0.7f)
                    lineTo(center.x + radius * 0.3f, center.y + radius * 0.4f)
                    lineTo(center.x, center.y + radius * 0.2f)
                    lineTo(center.x - radius * 0.3f, center.y + radius * 0.4f)
                    close()
                }
                drawPath(arrow, Color.White)
            }
        }
        // The centre dot is drawn last so it stays visible on top of the arrow.
        drawCircle(Color.White, 3f, Offset(center.x, center.y))
    }
}

/** Compass heading of the phone relative to true north while [active], from the rotation vector sensor. */
@Composable
internal fun rememberFinderTrueHeading(active: Boolean, fix: DeviceLocationFix?): Double? {
    val context = LocalContext.current
    val heading = remember { mutableStateOf<Double?>(null) }
    // Without a fix the declination is 0, so the heading stays magnetic. A missing altitude is
    // treated as 0 m.
    val declination = fix?.let {
        GeomagneticField(
            it.coordinate.latitude.toFloat(),
            it.coordinate.longitude.toFloat(),
            (it.altitudeMeters ?: 0.0).toFloat(),
            it.capturedAt.toEpochMilli(),
        ).declination.toDouble()
    } ?: 0.0
    // When active or context changes, onDispose unregisters the old listener before the new one is
    // set up. If inactive or the sensor is missing, the heading is cleared.
    DisposableEffect(active, context) {
        val manager = context.getSystemService(SensorManager::class.java)
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val listener = object : SensorEventListener {
            // Buffers are reused across events: a 3×3 rotation matrix and the azimuth, pitch and
            // roll outputs.
            private val rotation = FloatArray(9)
            private val orientation = FloatArray(3)
            override fun onSensorChanged(event: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                SensorManager.getOrientation(rotation, orientation)
                // Azimuth from getOrientation is in radians, -π to π, so this stores -180 to 180
                // degrees from magnetic north.
                heading.value = Math.toDegrees(orientation[0].toDouble())
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        if (active && sensor != null) manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        else heading.value = null
        // Unregistering a listener that was never registered is harmless.
        onDispose { manager?.unregisterListener(listener) }
    }
    // Maps to 0 up to 360: a heading of -30 with declination 5 gives (-30 + 5 + 360) % 360 = 335.
    return heading.value?.let { (it + declination + 360.0) % 360.0 }
}
