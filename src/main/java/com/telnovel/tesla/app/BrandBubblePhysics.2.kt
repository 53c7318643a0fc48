package com.telnovel.tesla.app

import java.text.Collator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Packs bubbles top-down, then shrinks the size cap by 6% and repacks, up to 24 passes, until the
 * column fits. A height of zero or less means no limit.
 */
internal fun packVehicleBrandBubbles(
  width: Float,
  height: Float,
  count: Int,
  showsStatus: Boolean = false,
): List<BrandBubble> {
  if (count <= 0 || !width.isFinite() || !height.isFinite() || width <= 0f) return emptyList()
  val margin = 16.0
  val gap = 8.0
  // For a width of 400: (400 - 32) / 3.35 ≈ 109.9, so the first diameter is about 103.3.
  var baseCap = min(114.0, (width.toDouble() - margin * 2) / 3.35)
  var lastPlaced: List<BrandBubble> = emptyList()
  repeat(24) {
    val placed = mutableListOf<BrandBubble>()
    var packedBottom = margin
    for (ordinal in 0 until count) {
      val seed = ordinal + 1.0
      // Fractional part of a scaled sine gives a repeatable value in [0, 1) for each ordinal.
      val jitterY = (sin(seed * 39.425) * 19341.378).let { it - floor(it) }
      val diameter = max(44.0, baseCap * 0.94)
      val radius = diameter / 2.0
      val centerMin = margin + radius
      val centerMax = width - margin - diameter + radius

      var bestCenterX = width / 2.0
      var bestCenterY = Double.MAX_VALUE
      var bestScore = Double.MAX_VALUE
      for (step in 1..64) {
        val sampleX = (sin(seed * 127.1 + step * 311.7) * 43758.5453)
          .let { it - floor(it) }
        val centerX = if (count == 1) width / 2.0 else centerMin + (centerMax - centerMin) * sampleX
        var centerY = centerMin + jitterY * 32.0
        for (other in placed) {
          val otherDiameter = other.diameter.toDouble()
          val limit = radius + otherDiameter / 2.0 + gap
          val dx = abs(centerX - (other.x + other.diameter / 2f))
          if (dx >= limit) continue
          // Sits this center on the circle of radius `limit` around the other center, so the two
          // bubbles are exactly `gap` apart.
          val lift = sqrt(limit * limit - dx * dx)
          centerY = max(centerY, other.y + other.diameter / 2f + lift)
        }
        // Prefers the lowest center. The sampleX term breaks near-ties toward the left.
        val score = centerY + sampleX * 16.0
        if (score < bestScore) {
          bestScore = score
          bestCenterX = centerX
          bestCenterY = centerY
        }
      }

      val bubble = BrandBubble(
        x = (bestCenterX - radius).toFloat(),
        y = (bestCenterY - radius).toFloat(),
        diameter = diameter.toFloat(),
      )
      placed += bubble
      packedBottom = max(packedBottom, bestCenterY + radius)
    }
    lastPlaced = placed
    val contentBottom = packedBottom + if (showsStatus) 100.0 else 0.0
    val fitsVertically = height <= 0f || contentBottom + margin <= height
    // Stops at the 44 floor even when the bubbles still overflow.
    if (fitsVertically || baseCap <= 44.0) return placed
    baseCap = max(44.0, baseCap * 0.94)
  }
  return lastPlaced
}

internal fun brandScreenGravity(
  x: Double,
  y: Double,
  rotationQuarterTurns: Int,
): BrandGravity {
  // Wraps negative turns, so -1 maps to 3.
  val gravity = when (((rotationQuarterTurns % 4) + 4) % 4) {
    1 -> BrandGravity(x = y, y = x)
    2 -> BrandGravity(x = x, y = -y)
    3 -> BrandGravity(x = -y, y = -x)
    else -> BrandGravity(x = -x, y = y)
  }
  if (!gravity.x.isFinite() || !gravity.y.isFinite()) {
    return BrandGravity()
  }
  // Tilts under 0.15 fall back to the default straight-down pull.
  if (hypot(gravity.x, gravity.y) < 0.15) return BrandGravity()
  // `-0.0 == 0.0` is true, so this swaps -0.0 for 0.0 in the result.
  val zeroSafeX = if (gravity.x == 0.0) 0.0 else gravity.x
  val zeroSafeY = if (gravity.y == 0.0) 0.0 else gravity.y
  return BrandGravity(x = zeroSafeX, y = zeroSafeY)
}

internal fun filterBrandGravity(
  previous: BrandGravity,
  target: BrandGravity,
  deltaSeconds: Double,
): BrandGravity {
  if (!deltaSeconds.isFinite()) return previous
  if (deltaSeconds <= 0.0) return previous
  // Caps the step at 1/30 s. At 60 fps blend ≈ 0.154, and at the cap ≈ 0.283.
  val boundedDelta = min(deltaSeconds, 1.0 / 30.0)
  val blend = 1.0 - exp(-10.0 * boundedDelta)
  return BrandGravity(
    x = previous.x + (target.x - previous.x) * blend,
    y = previous.y + (target.y - previous.y) * blend,
  )
}

internal fun compareVehicleBrandLabels(
  left: String,
  right: String,
  locale: Locale = Locale.getDefault(),
): Int {
  // Digit runs compare as numbers, so "9" sorts before "10". Runs that overflow Long fall back to
  // the collator.
  val segmentPattern = Regex("[0-9]+|[^0-9]+")
  fun segments(value: String): List<String> =
    segmentPattern.findAll(value).map { it.value }.toList()

  val leftSegments = segments(left)
  val rightSegments = segments(right)
  val collator = Collator.getInstance(locale)
  for (index in 0 until minOf(leftSegments.size, rightSegments.size)) {
    val leftSegment = leftSegments[index]
    val rightSegment = rightSegments[index]
    val leftNumber = leftSegment.toLongOrNull()
    val rightNumber = rightSegment.toLongOrNull()
    val result = if (leftNumber != null && rightNumber != null) {
      leftNumber.compareTo(rightNumber)
    } else {
      collator.compare(leftSegment, rightSegment)
    }
    if (result != 0) return result
  }
  // With equal shared segments, the label with fewer segments sorts first.
  return leftSegments.size.compareTo(rightSegments.size)
}

internal fun brandLogoIdleOffset(
  seconds: Double,
  x: Double,
  y: Double,
  duration: Double,
): Pair<Double, Double> {
  if (!seconds.isFinite() || !duration.isFinite() || duration <= 0.0) return 0.0 to 0.0
  val points = listOf(
    0.0 to 0.0,
    x to -y,
    -x to y * 0.5,
    0.0 to 0.0,
  )
  val rawPhase = seconds % duration
  // Wraps negative phases into [0, duration).
  val phase = if (rawPhase != 0.0 && sign(rawPhase) != sign(duration)) rawPhase + duration else rawPhase
  val scaled = (phase / duration * 3.0).coerceIn(0.0, 3.0)
  // Three Catmull-Rom segments through four points. Clamping keeps scaled = 3 on segment 2 with t
  // = 1.
  val segment = min(2, floor(scaled).toInt())
  val t = scaled - segment

  fun coordinate(selector: (Pair<Double, Double>) -> Double): Double {
    val p0 = selector(points[max(0, segment - 1)])
    val p1 = selector(points[segment])
    val p2 = selector(points[segment + 1])
    val p3 = selector(points[min(3, segment + 2)])
    // The path starts and ends at the origin, so each loop joins the next one seamlessly.
    return 0.5 * (
      2.0 * p1 +
        (-p0 + p2) * t +
        (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t * t +
        (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t * t * t
      )
  }

  return coordinate { it.first } to coordinate { it.second }
}
