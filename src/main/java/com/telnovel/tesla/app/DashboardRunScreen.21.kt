/*
 * Draws two dashboard overlays: turn-signal glows along the left and right edges, and a swipe hint
 * that shows a hand image with two curved arrows above it. The hint's visibility, its arrow
 * visibility and the hand's vertical offset are state that dashboardThemeSwipeHintLoop drives
 * through callbacks and an Animatable, and the composable only reads that state. A
 * shared-preferences flag records that the hint has been shown.
 */
package com.telnovel.tesla.app

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Each side's strip is drawn only while its flag is set, so both strips can show at once, and they
 * share one width and one accent colour.
 */
@Composable
private fun DashboardTurnSignalLayers(
  narrowWindow: Boolean,
  leftOn: Boolean,
  accent: Color,
  rightOn: Boolean,
  modifier: Modifier = Modifier
) {
  BoxWithConstraints(modifier = modifier) {
    // Edge glow width scales with the shorter side of the available space.
    val minSide = min(maxWidth.value, maxHeight.value)
    // For example, if the shorter side is 400, a narrow window gives 400*0.12=48, under the 56
    // cap, so 48dp. A wide window gives 400*0.14=56, inside 48..88, so 56dp. A shorter side of 800
    // in a wide window gives 112, which is clamped to 88dp.
    val width =
      if (narrowWindow) {
        min(minSide * 0.12f, 56f).dp
      } else {
        (minSide * 0.14f).coerceIn(48f, 88f).dp
      }
    // The gradient runs from the accent colour at the screen edge to transparent toward the
    // centre, so the glow fades inward.
    if (leftOn) {
      Box(
        modifier =
          Modifier
            .fillMaxHeight()
            .width(width)
            .align(Alignment.CenterStart)
            .background(
              brush =
                Brush.horizontalGradient(
                  colors =
                    listOf(
                      accent,
                      Color.Transparent
                    )
                )
            )
      )
    }
    // The colours are reversed from the left strip so this glow also starts at the outer edge and
    // fades toward the centre.
    if (rightOn) {
      Box(
        modifier =
          Modifier
            .fillMaxHeight()
            .width(width)
            .align(Alignment.CenterEnd)
            .background(
              brush =
                Brush.horizontalGradient(
                  colors =
                    listOf(
                      Color.Transparent,
                      accent
                    )
                )
            )
      )
    }
  }
}

private const val THEME_SWIPE_HINT_SHOWN_KEY = "theme_swipe_hint_shown"

/**
 * Writes the flag only when it is not already true, so repeat calls cause no extra writes; apply()
 * stores the value asynchronously.
 */
private fun SharedPreferences.recordThemeSwipeHintShown() {
  if (!getBoolean(THEME_SWIPE_HINT_SHOWN_KEY, false)) {
    edit().putBoolean(THEME_SWIPE_HINT_SHOWN_KEY, true).apply()
  }
}

@Composable
private fun DashboardThemeSwipeHint(
  preferences: SharedPreferences,
  modifier: Modifier = Modifier
) {
  var visible by remember { mutableStateOf(false) }
  var arrowVisible by remember { mutableStateOf(true) }
  // The initial value of 16 is read as dp in the offset below, so the hand starts 16dp lower than
  // its layout position.
  val handYOffset = remember { Animatable(16f) }
  val lifecycle = LocalLifecycleOwner.current.lifecycle

  // repeatOnLifecycle starts the loop each time the screen reaches RESUMED and cancels it when the
  // screen drops below that state. A new preferences or lifecycle object restarts the effect.
  LaunchedEffect(preferences, lifecycle) {
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      dashboardThemeSwipeHintLoop(
        preferences = preferences,
        handYOffset = handYOffset,
        onVisibleChange = { visible = it },
        onArrowVisibleChange = { arrowVisible = it }
      )
    }
  }

  // handYOffset.value is read here, so every animation frame of the Animatable moves the whole
  // hint, arrows included.
  AnimatedVisibility(
    visible = visible,
    modifier = modifier
      .offset(y = handYOffset.value.dp)
      .testTag("dashboard-theme-swipe-hint")
  ) {
    Box(modifier = Modifier.size(200.dp)) {
      Image(
        painter = painterResource(R.drawable.theme_swipe_hand),
        contentDescription = null,
        modifier = Modifier
          .size(168.dp)
          .align(Alignment.BottomCenter),
        contentScale = ContentScale.Fit
      )
      AnimatedVisibility(
        visible = arrowVisible,
        modifier = Modifier
          .align(Alignment.TopStart)
          .offset(x = 13.dp, y = (-8).dp)
      ) {
        Canvas(
          modifier = Modifier.size(58.dp)
        ) {
          val cx = size.width / 2f
          val cy = size.height / 2f
          // The radius is 36% of the 58dp canvas, so the arcs and arrowheads stay inside the
          // canvas with margin.
          val r = size.minDimension * 0.36f
          val oval = Size(r * 2f, r * 2f)
          // Builds a triangle pointing away from the centre at the given angle. Its tip sits at
          // 0.72r, its base is 0.38r closer to the centre, and the base spans 0.14r on each side
          // of the radial line. Angles follow the canvas convention: degrees clockwise from the
          // positive x-axis, with y pointing down.
          fun arrowTriangle(angleDeg: Float): Path {
            val rad = Math.toRadians(angleDeg.toDouble())
            val tipX = cx + (r * 0.72f) * cos(rad).toFloat()
            val tipY = cy + (r * 0.72f) * sin(rad).toFloat()
            val len = r * 0.38f
            val ax = tipX - len * cos(rad).toFloat()
            val ay = tipY - len * sin(rad).toFloat()
            val perp = rad + PI / 2.0
            val hw = r * 0.14f
            val bx1 = ax + hw * cos(perp).toFloat()
            val by1 = ay + hw * sin(perp).toFloat()
            val bx2 = ax - hw * cos(perp).toFloat()
            val by2 = ay - hw * sin(perp).toFloat()
            return Path().apply {
              moveTo(tipX, tipY)
              lineTo(bx1, by1)
              lineTo(bx2, by2)
              close()
            }
          }

          // The two arcs each sweep 45 degrees and sit opposite each other, at 240–285 and 60–105.
          // The arrowheads at 285 and 75 fall within these angle ranges.
          drawArc(
            color = Color.White.copy(alpha = 0.9f),
            startAngle = 240f,
            sweepAngle = 45f,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = oval,
            style = Stroke(width = 3.5f.dp.toPx(), cap = StrokeCap.Round)
          )
          drawArc(
            color = Color.White.copy(alpha = 0.9f),
            startAngle = 60f,
            sweepAngle = 45f,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = oval,
            style = Stroke(width = 3.5f.dp.toPx(), cap = StrokeCap.Round)
          )
          drawPath(
            path = arrowTriangle(285f),
            color = Color.White.copy(alpha = 0.9f)
          )
          drawPath(
            path = arrowTriangle(75f),
            color = Color.White.copy(alpha = 0.9f)
          )
        }
      }
    }
  }
}
