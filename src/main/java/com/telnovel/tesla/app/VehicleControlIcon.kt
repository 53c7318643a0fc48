/*
 * Draws the 24 dp icon for one vehicle control. While a command runs, it crossfades to an animated
 * eight-spoke activity indicator; otherwise it shows a tinted drawable that
 * vehicleControlIconResource picks from the identifier and state. The same isActiveControlState
 * result chooses the active drawable variant and, for the identifier "climate" alone, makes the
 * image spin. Each animation comes from an infinite transition created inside its branch, so it
 * runs only while that branch is composed.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.R
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * state is passed untyped to isActiveControlState and vehicleControlIconResource. tint colours
 * only the drawable; the activity indicator uses the theme's primary text colour.
 */
@Composable
fun VehicleControlIcon(
    identifier: String,
    state: Any?,
    executing: Boolean,
    tint: Color,
) {
    // 执行命令时显示活动指示器；空调处于开启状态时图标持续旋转。
    Crossfade(
        targetState = executing,
        modifier = Modifier.size(24.dp),
        animationSpec = tween(
            durationMillis = 180,
            easing = LinearOutSlowInEasing,
        ),
        label = "vehicleControlIconState",
    ) { isExecuting ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            if (isExecuting) {
                VehicleControlActivityIndicator()
            } else {
                // Crossfade keeps the outgoing content composed during the 180 ms fade. In that
                // fading idle content isExecuting is still false while executing is already true,
                // so checking executing here stops the fan as the indicator fades in. The test is
                // equality with "climate", so an identifier that merely contains it gets the
                // climate drawable but never spins.
                val fanRotation = if (
                    !executing &&
                    identifier == "climate" &&
                    isActiveControlState(state, identifier)
                ) {
                    // One 360-degree turn takes 1200 ms at constant speed and restarts from 0,
                    // which is the same orientation as 360.
                    rememberInfiniteTransition(label = "vehicleControlFan").animateFloat(
                        initialValue = 0f,
                        targetValue = 360f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(
                                durationMillis = 1200,
                                easing = LinearEasing,
                            ),
                        ),
                        label = "vehicleControlFanRotation",
                    )
                } else {
                    null
                }
                Image(
                    painter = painterResource(
                        vehicleControlIconResource(
                            identifier,
                            state,
                        ),
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Reading the animated value inside the graphicsLayer block updates
                            // only the layer each frame instead of recomposing the Image. With no
                            // transition the icon stays at 0 degrees.
                            rotationZ = fanRotation?.value ?: 0f
                        },
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(tint),
                )
            }
        }
    }
}

@Composable
private fun VehicleControlActivityIndicator() {
    // phase climbs linearly from 0 to 8 every 800 ms, so its integer part moves to the next spoke
    // about every 100 ms.
    val phase = rememberInfiniteTransition(
        label = "vehicleControlActivity",
    ).animateFloat(
        initialValue = 0f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 800,
                easing = LinearEasing,
            ),
        ),
        label = "vehicleControlActivityPhase",
    )

    Canvas(
        modifier = Modifier
            .size(20.dp)
            .semantics {
                // 让读屏服务知道命令正在进行。
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            },
    ) {
        // 八根辐条，越靠近当前帧越不透明
        val currentFrame = phase.value.toInt() % 8
        // age counts how many frames ago a spoke was lit. With currentFrame 2, spoke 2 has age 0
        // and alpha 1, spoke 1 has age 1 and alpha 0.9, and spoke 3 has age 7 and alpha 0.3, the
        // faintest. Adding 8 before the modulo keeps the age non-negative.
        repeat(8) { spokeIndex ->
            val age = (
                currentFrame - spokeIndex + 8
                ) % 8
            // Each spoke is the same vertical segment, from 12% to 30% of the height, rotated 45
            // degrees per index about the canvas centre, so the eight spokes form a ring around an
            // empty middle.
            rotate(degrees = spokeIndex * 45f) {
                drawLine(
                    color = MaodouColors.primaryText.copy(
                        alpha = 1f - age * 0.1f,
                    ),
                    start = Offset(
                        x = center.x,
                        y = size.height * 0.12f,
                    ),
                    end = Offset(
                        x = center.x,
                        y = size.height * 0.3f,
                    ),
                    strokeWidth = size.width * 0.1f,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * Matches by substring in the order written, and the first fitting branch wins. "front_trunk" must
 * be tested before plain "trunk", and any identifier containing "lock" gets a lock icon whatever
 * else it holds. Only lock, climate, steering, seat, defrost, camp, pet and temperature switch
 * variants on the active state; anything unmatched falls back to the generic vehicle drawable.
 */
internal fun vehicleControlIconResource(identifier: String, state: Any?): Int {
    val active = isActiveControlState(state, identifier)
    return when {
        // For lock, the active state shows the closed lock and the inactive state the open one.
        identifier.contains("lock") -> if (active) R.drawable.vehicle_control_lock_vector else R.drawable.vehicle_control_lock_open_vector
        identifier.contains("climate") -> if (active) R.drawable.vehicle_control_climate_active else R.drawable.vehicle_control_climate
        identifier.contains("charge_port") -> R.drawable.vehicle_control_charge_port_closed_vector
        identifier.contains("charging") -> R.drawable.vehicle_control_charging_vector
        identifier.contains("sentry") -> R.drawable.vehicle_control_sentry_vector
        identifier.contains("front_trunk") -> R.drawable.vehicle_control_front_trunk_vector
        identifier.contains("trunk") -> R.drawable.vehicle_control_rear_trunk_vector
        identifier.contains("honk") -> R.drawable.vehicle_control_honk_vector
        identifier.contains("flash") -> R.drawable.vehicle_control_flash_lights_vector
        identifier.contains("wake") -> R.drawable.vehicle_control_wake_vector
        identifier.contains("window") -> R.drawable.vehicle_control_windows_vector
        identifier.contains("steering") -> if (active) R.drawable.vehicle_control_steering_heat_active_vector else R.drawable.vehicle_control_steering_heat_vector
        identifier.contains("seat") -> if (active) R.drawable.vehicle_control_seat_heat_active_vector else R.drawable.vehicle_control_seat_heat_vector
        identifier.contains("defrost") -> if (active) R.drawable.vehicle_control_defrost_active_vector else R.drawable.vehicle_control_defrost_vector
        identifier.contains("camp") -> if (active) R.drawable.vehicle_control_camp_active_vector else R.drawable.vehicle_control_camp_vector
        identifier.contains("pet") || identifier.contains("dog") -> if (active) R.drawable.vehicle_control_pet_active_vector else R.drawable.vehicle_control_pet_vector
        identifier.contains("bioweapon") -> R.drawable.vehicle_control_bioweapon_vector
        identifier.contains("power") -> R.drawable.vehicle_control_low_power_vector
        identifier.contains("temperature") -> if (active) R.drawable.vehicle_control_temperature_active_vector else R.drawable.vehicle_control_temperature_vector
        else -> R.drawable.vehicle_control_vehicle_vector
    }
}
