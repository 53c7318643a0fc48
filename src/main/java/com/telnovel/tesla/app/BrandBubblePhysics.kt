/*
 * Lays out circular bubbles, animates them falling into place, and then lets device tilt push them
 * around. packVehicleBrandBubbles builds the resting layout. BrandBubblePhysics turns that layout
 * into centre-based bodies. beginFalling lifts the bodies above the top edge with staggered
 * release delays, and repeated advance calls integrate motion, resolve overlaps and apply wall
 * bounces. brandScreenGravity remaps sensor axes for the screen rotation and filterBrandGravity
 * smooths them before advance receives them. The file also provides a natural-order label
 * comparator and a looping spline offset for idle logo motion.
 */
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
import kotlin.ranges.coerceIn

class BrandBubblePhysics(
    val width: Float,
    val viewportHeight: Float,
    initial: List<BrandBubble>,
    private val showsStatus: Boolean = false,
) {
    /**
     * Holds a centre position, a velocity, and a release delay in seconds; while the delay is
     * positive the body neither moves, collides nor is constrained, and entered gates the top
     * wall.
     */
    private data class Body(
        var x: Double,
        var y: Double,
        var vx: Double,
        var vy: Double,
        val radius: Double,
        var entered: Boolean = true,
        var releaseDelay: Double = 0.0,
    )

    /**
     * Resting layout used by beginFalling to restore positions and, when showsStatus is set, to
     * place the bottom wall.
     */
    private var packed = initial.toList()
    /**
     * Bodies store centres, so a bubble at x=10 with diameter 40 gets centre x=30.
     */
    private val bodies = initial.map { bubble ->
        val radius = bubble.diameter / 2.0
        Body(
            x = (bubble.x + bubble.diameter / 2f).toDouble(),
            y = (bubble.y + bubble.diameter / 2f).toDouble(),
            vx = 0.0,
            vy = 0.0,
            radius = radius,
        )
    }.toMutableList()
    /**
     * Bottom of the lowest packed bubble plus 116 with status or 16 without, never below the
     * viewport; for example, a bottom of 500 with status gives 616.
     */
    var contentHeight = maxOf(viewportHeight, (packed.maxOfOrNull { it.y + it.diameter } ?: 16f) + if (showsStatus) 116f else 16f)
        private set
    var dropElapsed = 0.0
        private set
    var arrivalFinished = false
        private set
    private var settledElapsed = 0.0

    val frames
        get() = bodies.map { body ->
            BrandBubble(
                x = (body.x - body.radius).toFloat(),
                y = (body.y - body.radius).toFloat(),
                diameter = (body.radius * 2.0).toFloat(),
            )
        }

    /**
     * Restores every body to its packed centre; with reduceMotion the bodies stay put and arrival
     * counts as finished at once, otherwise body i waits i*0.085 s, so the eleventh body waits
     * 0.85 s.
     */
    fun beginFalling(reduceMotion: Boolean = false) {
        dropElapsed = 0.0
        settledElapsed = 0.0
        arrivalFinished = reduceMotion
        bodies.forEachIndexed { index, body ->
            val bubble = packed[index]
            body.x = (bubble.x + bubble.diameter / 2f).toDouble()
            body.y = (bubble.y + bubble.diameter / 2f).toDouble()
            body.vx = 0.0
            body.vy = 0.0
            body.entered = true
            body.releaseDelay = 0.0
            if (!reduceMotion) drop(body, index * 0.085)
        }
    }

    fun resetToPacking() {
        beginFalling(reduceMotion = true)
    }

    private fun drop(body: Body, delay: Double) {
        // Mirrors the centre above the top edge, so a centre at y=100 starts at y=-164;
        // entered=false keeps the top wall from snapping it back.
        body.y = -body.y - 64.0
        // Gives each body a sideways drift between -18 and 18 that depends on its x.
        body.vx = sin(body.x * 0.1) * 18.0
        body.vy = 0.0
        body.entered = false
        body.releaseDelay = delay
    }

    /**
     * Grows the body list until it holds count bodies, reusing the first body's diameter; it
     * returns early if count does not exceed the current size or if no bodies exist.
     */
    fun append(count: Int, reduceMotion: Boolean = false) {
        if (count <= bodies.size || bodies.isEmpty()) return
        val start = bodies.size
        val occupied = frames.toMutableList()
        val diameter = occupied.first().diameter.toDouble()
        val radius = diameter / 2.0
        var lastBottom = contentHeight - if (showsStatus) 116.0 else 16.0

        for (index in start until count) {
            var bestX = width / 2.0
            var bestY = Double.MAX_VALUE
            // Tries 64 deterministic x positions; each starts at the top and is pushed below any
            // bubble it overlaps, and the highest final spot wins.
            for (probe in 1..64) {
                // Deterministic pseudo-random fraction for the horizontal probe position
                val noise = sin((index + 1) * 127.1 + probe * 311.7) * 43758.5453
                // Keeps the centre between radius+16 and width-16-radius.
                val x = radius + 16.0 + (noise - floor(noise)) * (width - 32f - diameter)
                var y = radius + 16.0
                val passes = occupied.size
                var pass = 0
                // A downward push can create a new overlap with another bubble, so passes repeat
                // until nothing moves or occupied.size extra passes have run.
                while (true) {
                    var changed = false
                    occupied.forEach { item ->
                        val distance = radius + item.diameter / 2.0 + 8.0
                        val deltaX = abs(x - item.x - item.diameter / 2.0)
                        if (deltaX < distance) {
                            // Places the centre one circle-radius below the item: with radii 20
                            // and 20 plus the 8 gap, the distance is 48, so at deltaX 0 the new y
                            // is 48 below the item's centre.
                            val safeY = item.y + item.diameter / 2f + sqrt(distance * distance - deltaX * deltaX)
                            if (abs(y - item.y - item.diameter / 2.0) < sqrt(distance * distance - deltaX * deltaX)) {
                                y = safeY
                                changed = true
                            }
                        }
                    }
                    if (!changed || pass == passes) break
                    pass++
                }
                if (y < bestY) {
                    bestX = x
                    bestY = y
                }
            }
            val item = BrandBubble((bestX - radius).toFloat(), (bestY - radius).toFloat(), diameter.toFloat())
            occupied.add(item)
            val body = Body(bestX, bestY, 0.0, 0.0, radius)
            // Release delays restart at zero for the first appended body, so new bubbles fall in
            // sequence.
            if (!reduceMotion) drop(body, (index - start) * 0.085)
            bodies.add(body)
            lastBottom = maxOf(lastBottom, bestY + radius)
        }
        // Makes the appended positions part of the layout that beginFalling restores.
        packed = occupied
        contentHeight = maxOf(contentHeight, (lastBottom + if (showsStatus) 116.0 else 16.0).toFloat())
        dropElapsed = 0.0
    }

    /**
     * Keeps a released body 8 from the sides and top; the floor is 8 below the packed bottom with
     * status, or contentHeight-16 without it, and maxOf keeps each range non-empty.
     */
    private fun constrain(body: Body) {
        if (body.releaseDelay > 0.0) return
        val minX = 8.0 + body.radius
        val maxX = maxOf(minX, width - 8f - body.radius)
        val minY = 8.0 + body.radius
        val maxY = maxOf(
            minY,
            if (showsStatus) (packed.maxOfOrNull { it.y + it.diameter } ?: 16f) + 8f - body.radius
            else contentHeight - 16f - body.radius,
        )
        if (body.x < minX || body.x > maxX) {
            // Only impacts faster than 35 bounce, keeping 48% of the speed; vx=-100 leaves at 48,
            // while slower hits stop dead.
            val restitution = if (abs(body.vx) > 35.0) abs(body.vx) * 0.48 else 0.0
            body.vx = if (body.x < minX) restitution else -restitution
            body.x = body.x.coerceIn(minX, maxX)
        }
        if (body.y >= minY) body.entered = true
        // The top wall applies only after the body has entered, while the floor always applies.
        if ((body.entered && body.y < minY) || body.y > maxY) {
            val restitution = if (abs(body.vy) > 35.0) abs(body.vy) * 0.56 else 0.0
            body.vy = if (body.y < minY) restitution else -restitution
            body.y = body.y.coerceIn(minY, maxY)
        }
    }

    /**
     * Pushes two overlapping bodies apart to keep a 4-unit gap, splitting the correction equally,
     * and returns the overlap for the caller's convergence check; for example, radii 20 and 20 at
     * distance 40 give overlap 4, so each body moves 2.
     */
    private fun collide(a: Body, b: Body): Double {
        if (a.releaseDelay > 0.0 || b.releaseDelay > 0.0) return 0.0
        var dx = b.x - a.x
        var dy = b.y - a.y
        val distance = hypot(dx, dy)
        val target = a.radius + b.radius + 4.0
        if (distance >= target) return 0.0
        // Coincident centres get an arbitrary horizontal axis so the division cannot blow up.
        dx = if (distance > 0.001) dx / distance else 1.0
        dy = if (distance > 0.001) dy / distance else 0.0
        val overlap = target - distance
        a.x -= dx * overlap / 2.0
        a.y -= dy * overlap / 2.0
        b.x += dx * overlap / 2.0
        b.y += dy * overlap / 2.0
        // Negative speed means the bodies approach along the normal; for equal masses, speed -100
        // gives impulse 76, which flips the closing speed to +52.
        val speed = (b.vx - a.vx) * dx + (b.vy - a.vy) * dy
        if (speed < 0.0) {
            val restitution = 1.0 + if (speed < -35.0) 0.52 else 0.0
            val impulse = (-speed * restitution) / 2.0
            a.vx -= impulse * dx
            a.vy -= impulse * dy
            b.vx += impulse * dx
            b.vy += impulse * dy
            // Removes 4% of the tangential relative velocity as light friction.
            val tangent = ((b.vx - a.vx) * -dy + (b.vy - a.vy) * dx) * 0.04
            a.vx -= tangent * dy
            a.vy += tangent * dx
            b.vx += tangent * dy
            b.vy -= tangent * dx
        }
        return overlap
    }

    /**
     * Returns false for an empty set; otherwise every body must be released, entered and moving at
     * 20 or slower.
     */
    fun hasSettled() = bodies.isNotEmpty() && bodies.all { body ->
        body.releaseDelay <= 0.0 && body.entered && hypot(body.vx, body.vy) <= 20.0
    }

    /**
     * Non-finite input is ignored, and each call's time is clamped to [0, 1/30] s.
     */
    internal fun advance(gravity: BrandGravity, deltaSeconds: Double) {
        if (
            bodies.isEmpty() ||
            !gravity.x.isFinite() || !gravity.y.isFinite() ||
            !deltaSeconds.isFinite()
        ) return
        val elapsed = deltaSeconds.coerceIn(0.0, 1.0 / 30.0)
        dropElapsed += elapsed
        // During arrival the default BrandGravity() replaces the supplied value, so tilt takes
        // effect only after arrivalFinished.
        val active = if (arrivalFinished) gravity else BrandGravity()
        val gravityX = active.x.coerceIn(-1.0, 1.0)
        val gravityY = active.y.coerceIn(-1.0, 1.0)

        // Four substeps per call; each body first spends any remaining release delay.
        repeat(4) {
            bodies.forEach { body ->
                var time = elapsed / 4.0
                // Spend the step on the remaining release delay first
                if (body.releaseDelay > 0.0) {
                    val waited = minOf(time, body.releaseDelay)
                    body.releaseDelay -= waited
                    time -= waited
                }
                if (time > 0.0) {
                    // Gravity is scaled to 1000 units/s² with 0.55/s linear drag; velocity is
                    // updated before position, and speed is clamped to ±900.
                    body.vx += (gravityX * 1000.0 - body.vx * 0.55) * time
                    body.vy += (gravityY * 1000.0 - body.vy * 0.55) * time
                    body.vx = body.vx.coerceIn(-900.0, 900.0)
                    body.vy = body.vy.coerceIn(-900.0, 900.0)
                    body.x += body.vx * time
                    body.y += body.vy * time
                }
                constrain(body)
            }
            // Runs up to 48 all-pairs relaxation passes, stopping once the deepest overlap falls
            // below 0.05.
            for (pass in 0 until 48) {
                var strongest = 0.0
                for (first in bodies.indices) {
                    for (second in first + 1 until bodies.size) {
                        strongest = maxOf(strongest, collide(bodies[first], bodies[second]))
                    }
                }
                bodies.forEach(::constrain)
                if (strongest < 0.05) break
            }
        }
        if (!arrivalFinished) {
            // Arrival ends after 3.6 s once the bodies stay settled for 0.25 s in a row, which is
            // about 15 frames at 1/60 s; any unsettled frame resets the count.
            settledElapsed = if (dropElapsed >= 3.6 && hasSettled()) settledElapsed + elapsed else 0.0
            if (settledElapsed >= 0.25) arrivalFinished = true
        }
    }
}

/**
 * Greedy layout that retries up to 24 times, shrinking the size cap by 6% each time until the
 * result fits the height.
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
  // Aims for about 3.35 bubbles across: a width of 400 gives a cap of 109.85 and a diameter of
  // 103.3.
  var baseCap = min(114.0, (width.toDouble() - margin * 2) / 3.35)
  var lastPlaced: List<BrandBubble> = emptyList()
  repeat(24) {
    val placed = mutableListOf<BrandBubble>()
    var packedBottom = margin
    for (ordinal in 0 until count) {
      val seed = ordinal + 1.0
      // A per-bubble fraction in [0,1) adds up to 32 of vertical stagger.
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
        // A single bubble is centred horizontally.
        val centerX = if (count == 1) width / 2.0 else centerMin + (centerMax - centerMin) * sampleX
        var centerY = centerMin + jitterY * 32.0
        for (other in placed) {
          val otherDiameter = other.diameter.toDouble()
          val limit = radius + otherDiameter / 2.0 + gap
          val dx = abs(centerX - (other.x + other.diameter / 2f))
          if (dx >= limit) continue
          val lift = sqrt(limit * limit - dx * dx)
          // Unlike append, a single pass takes the deepest clearance, so moving below one bubble
          // is not rechecked against earlier ones.
          centerY = max(centerY, other.y + other.diameter / 2f + lift)
        }
        // Favours higher spots, with a slight bias toward smaller sample fractions.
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
    // A height of zero or less means unlimited; status adds 100 below the packed content.
    val fitsVertically = height <= 0f || contentBottom + margin <= height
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
  // Normalises negative turns, so -1 maps to 3.
  val gravity = when (((rotationQuarterTurns % 4) + 4) % 4) {
    1 -> BrandGravity(x = y, y = x)
    2 -> BrandGravity(x = x, y = -y)
    3 -> BrandGravity(x = -y, y = -x)
    else -> BrandGravity(x = -x, y = y)
  }
  if (!gravity.x.isFinite() || !gravity.y.isFinite()) {
    return BrandGravity()
  }
  // Tilts weaker than 0.15 return the default value.
  if (hypot(gravity.x, gravity.y) < 0.15) return BrandGravity()
  // Maps -0.0 to 0.0, because the equality test treats them as equal.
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
  val boundedDelta = min(deltaSeconds, 1.0 / 30.0)
  // Exponential smoothing with a 0.1 s time constant; the clamped 1/30 s gives a blend of about
  // 0.283, and 1/60 s gives about 0.154.
  val blend = 1.0 - exp(-10.0 * boundedDelta)
  return BrandGravity(
    x = previous.x + (target.x - previous.x) * blend,
    y = previous.y + (target.y - previous.y) * blend,
  )
}

/**
 * Natural ordering: digit runs compare numerically, so "9" sorts before "10". Runs too long for a
 * Long, and mixed text-versus-digit runs, use the locale collator. When every shared segment ties,
 * the label with fewer segments sorts first.
 */
internal fun compareVehicleBrandLabels(
  left: String,
  right: String,
  locale: Locale = Locale.getDefault(),
): Int {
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
  // Folds negative phases into the cycle; seconds -1 with duration 4 becomes 3.
  val phase = if (rawPhase != 0.0 && sign(rawPhase) != sign(duration)) rawPhase + duration else rawPhase
  val scaled = (phase / duration * 3.0).coerceIn(0.0, 3.0)
  // Clamping to segment 2 makes the exact end map to t=1 of the last segment.
  val segment = min(2, floor(scaled).toInt())
  val t = scaled - segment

  // Catmull-Rom interpolation with repeated end points; it passes through each point, so the
  // offset is (0,0) at both ends of the cycle, and scaled 1.5 lies halfway between (x,-y) and
  // (-x,y/2).
  fun coordinate(selector: (Pair<Double, Double>) -> Double): Double {
    val p0 = selector(points[max(0, segment - 1)])
    val p1 = selector(points[segment])
    val p2 = selector(points[segment + 1])
    val p3 = selector(points[min(3, segment + 2)])
    return 0.5 * (
      2.0 * p1 +
        (-p0 + p2) * t +
        (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t * t +
        (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t * t * t
      )
  }

  return coordinate { it.first } to coordinate { it.second }
}
