/*
 * Builds the trip detail page in Compose: a top bar, then a scrolling body that shows a loading or
 * error state, or a report of the date, route, metrics and driving events. TripDetailFeatureScreen
 * turns the route and loaded detail into a feature state. It owns a GraphicsLayer that the
 * report's draw modifier records into on every draw, and it tracks the report's position on
 * screen. Tapping share stores a request id; while that id is set, a frosted overlay hosts the
 * share image flow, and back closes it. That flow calls captureTripDetailReport, which lays the
 * recorded layer over the wallpaper to make a bitmap, and any failure message comes back through
 * shared state as a notice at the top of the body. Pulling down past the top of the scroll goes
 * back, and formatting helpers turn raw values into strings with units, falling back to "--".
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import com.telnovel.tesla.model.SpeedUnitPreference
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.TextAutoSize
import kotlin.Pair
import androidx.compose.foundation.clickable
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.CircularProgressIndicator
import com.telnovel.tesla.model.MetricAvailability
import com.telnovel.tesla.model.MetricAvailabilityState
import com.telnovel.tesla.model.TripEndpoint
import com.telnovel.tesla.model.TripToll
import java.time.Instant
import java.time.ZoneId
import androidx.compose.foundation.layout.fillMaxSize
import com.telnovel.tesla.model.DrivingEventCounts
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.model.TripDrivingSummary
import com.telnovel.tesla.ui.theme.MaodouTheme
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Dp

/**
 * Base text colour for the page. The three colours below are the same colour at lower alpha, used
 * for secondary, muted and faint text.
 */
private val DetailPrimary = MaodouColors.lightBackground

private val DetailSecondary = DetailPrimary.copy(alpha = 0.76f)

private val DetailMuted = DetailPrimary.copy(alpha = 0.54f)

private val DetailFaint = DetailPrimary.copy(alpha = 0.35f)

private const val TripDetailShareButtonVisible = false

/**
 * The start formatter shows month, day and 24-hour time, and the end formatter shows only hours
 * and minutes. detailDateRange uses both to build its range string.
 */
private val detailStartFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)

private val detailTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)

/**
 * Wraps maodouGlassCard with 16dp corners by default. Notices and metric cards pass 14dp instead.
 */
@Composable
private fun Modifier.tripDetailGlass(shape: RoundedCornerShape = RoundedCornerShape(16.dp)): Modifier =
    maodouGlassCard(shape = shape)

/**
 * Attempt values below 1 are clamped, so attempt 0 and attempt -3 both give "trip-detail:<id>:1".
 * onExport increments its counter before calling this, so the first share of a trip uses attempt 1
 * and each later share gets a new id.
 */
fun tripDetailShareRequestId(tripId: String, attempt: Int): String =
    "trip-detail:$tripId:${attempt.coerceAtLeast(1)}"

/**
 * Returns null when the layer has no area, when the copy yields null, or when any step throws.
 * runCatching turns exceptions into null. The `?: return null` inside the lambda returns from this
 * whole function, because runCatching is inline.
 */
internal suspend fun captureTripDetailReport(
    layer: GraphicsLayer,
    wallpaper: FrostedBackdropSource? = null,
    reportPosition: () -> Offset = { Offset.Zero },
): Bitmap? {
    // Suspends until the next frame, so the recording made by the draw modifier in
    // TripDetailOverlay is in place before the layer is read.
    withFrameNanos { /* wait for the next frame before reading the layer */ }
    // Bitmap.createBitmap rejects zero or negative sizes, so a report that has not been laid out
    // yet returns null instead of failing.
    if (!isUsableTripDetailCapture(layer.size.width, layer.size.height)) return null
    return runCatching {
        val imageBitmap = layer.toImageBitmap()
        val captured = imageBitmap.asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false) ?: return null
        // The wallpaper is optional. The result is null when there is no backdrop source or when
        // it has no layer, and then only the fill colour is drawn behind the report.
        val background = wallpaper?.layer?.toImageBitmap()?.asAndroidBitmap()
            ?.copy(Bitmap.Config.ARGB_8888, false)
        // The output takes the report's size, not the wallpaper's, so only the part of the
        // wallpaper behind the report ends up in the image.
        val output = Bitmap.createBitmap(captured.width, captured.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // Fill with the primary background, then the wallpaper shifted to the
        // report's position, then the captured report on top.
        canvas.drawColor(MaodouColors.primaryBackground.toArgb())
        background?.let { source ->
            val offset = (wallpaper?.position ?: Offset.Zero) - reportPosition()
            val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(Matrix().apply {
                    setTranslate(offset.x, offset.y)
                })
            }
            // drawPaint fills the whole canvas with the translated wallpaper shader.
            canvas.drawPaint(Paint().apply { this.shader = shader })
        }
        // Drawn last with its own alpha, so the report's translucent glass cards show the
        // wallpaper pixels beneath them, as they do on screen.
        canvas.drawBitmap(captured, 0f, 0f, null)
        output
    }.getOrNull()
}

@Composable
private fun TripDetailTopBar(
    onBack: () -> Unit,
    shareEnabled: Boolean,
    onShare: () -> Unit,
) {
    // The 52dp spacer matches the 52dp box holding the back button, so the weighted title is
    // centred across the full row.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.width(52.dp)) {
            MaodouBackButton(onClick = onBack)
        }
        MaodouText(
            text = "行程详情",
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.width(52.dp))
    }
}

@Composable
private fun TripDetailDateTitle(summary: TripSummary) {
    MaodouText(
        text = detailDateRange(summary.startedAt, summary.endedAt),
        color = DetailSecondary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun TripDetailRouteCard(summary: TripSummary) {
    // Each row uses IntrinsicSize.Min height, so the 8dp accent Canvas, which fills the row
    // height, matches the text column even when an address wraps onto several lines.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .tripDetailGlass()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Pairs each endpoint label with its place name. A null or blank name shows the label with
        // a not-recorded suffix instead.
        listOf(
            "起点" to summary.start?.name,
            "终点" to summary.end?.name,
        ).forEachIndexed { index, (place, address) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Accent bar beside each endpoint, drawn per row index
                Canvas(
                    modifier = Modifier.width(8.dp).fillMaxHeight(),
                ) { tripDetailRouteCardDraw(index) }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    MaodouText(text = place, fontSize = 12.sp, color = DetailFaint)
                    MaodouText(
                        text = address?.takeUnless { it.isBlank() } ?: "${place}未记录",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = DetailPrimary,
                    )
                }
            }
        }
    }
}

/**
 * Appends the value, then a non-breaking space and the unit in a smaller 0.55em span. The
 * non-breaking space keeps the number and its unit from being split when the text wraps. With a
 * null unit only the value is appended, which is how the "--" placeholders are built.
 */
private fun detailMetricValue(value: String, unit: String? = null): AnnotatedString = buildAnnotatedString {
    append(value)
    if (unit != null) {
        withStyle(
            SpanStyle(
                color = DetailPrimary.copy(alpha = 0.62f),
                fontSize = 0.55.em,
                fontWeight = FontWeight.SemiBold
            )
        ) {
            append("\u00a0")
            append(unit)
        }
    }
}

// Whole hours are shown alone; any remaining minutes follow the hours.
private fun detailDurationValue(value: Double?): AnnotatedString {
    // Null, NaN and infinite inputs all show "--".
    if (value == null || !value.isFinite()) return detailMetricValue("--")
    // The input is in seconds. Negative values become 0, and the result is rounded to the nearest
    // minute. For example, 2640 s gives 44 and shows "44 分"; 5400 s gives 90 and shows "1 时 30 分";
    // 7200 s gives 120 and shows only "2 时"; 29 s rounds to "0 分".
    val totalMinutes = (value.coerceAtLeast(0.0) / 60.0).roundToInt()
    return buildAnnotatedString {
        if (totalMinutes >= 60) {
            append(detailMetricValue((totalMinutes / 60).toString(), "时"))
        }
        // Minutes show when the total is under an hour (zero included) or when there is a
        // remainder. A space separates them from the hours only when both parts are present.
        if (totalMinutes < 60 || totalMinutes % 60 != 0) {
            if (totalMinutes >= 60) append(" ")
            append(detailMetricValue((totalMinutes % 60).toString(), "分"))
        }
    }
}

@Composable
private fun TripDetailMetricRows(summary: TripSummary, preference: SpeedUnitPreference) {
    val availability = summary.availability
    // The first row holds only duration, distance and average speed, each added only when
    // detailMetricAvailable accepts it. A metric that passes that check but converts to null still
    // takes its slot and shows "--".
    val visibleMetrics = buildList {
        if (detailMetricAvailable(availability, "duration_seconds", summary.durationSeconds)) {
            add("时长" to detailDurationValue(summary.durationSeconds))
        }
        if (detailMetricAvailable(availability, "distance_km", summary.distanceKilometers)) {
            // tripConvertedValue converts the kilometre value for the chosen unit preference. A
            // null result shows "--" with no unit.
            val distance = tripConvertedValue(summary.distanceKilometers, preference)
            add("里程" to (distance?.let { detailMetricValue(tripDisplayNumber(it), tripDistanceUnit(preference)) } ?: detailMetricValue("--")))
        }
        if (detailMetricAvailable(availability, "average_speed_kmh", summary.averageSpeedKilometersPerHour)) {
            val speed = tripConvertedValue(summary.averageSpeedKilometersPerHour, preference)
            // The speed is rounded to a whole number using the device's default locale.
            add("平均速度" to (speed?.let { detailMetricValue("%.0f".format(Locale.getDefault(), it), tripSpeedUnit(preference)) } ?: detailMetricValue("--")))
        }
    }
    val metrics = buildList {
        // Toll is the only metric with no availability check, so it always fills the first slot of
        // the second row. A null from tripTollValueText shows "--".
        add("高速费" to detailMetricValue(tripTollValueText(summary.toll) ?: "--"))
        if (detailMetricAvailable(availability, "battery_used_percentage_points", summary.batteryUsedPercentagePoints)) {
            add("消耗电量" to detailMetricValue(detailBattery(summary.batteryUsedPercentagePoints)))
        }
        // Range achievement is shown only when the value is finite and not negative, rounded to a
        // whole percent. It does not look at the availability map.
        summary.rangeAchievementRate
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { add("续航达成率" to detailMetricValue("${it.roundToInt()}%")) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // If none of duration, distance or speed is available, the first row is left out entirely
        // rather than drawn as an empty bordered box.
        if (visibleMetrics.isNotEmpty()) TripDetailMetricRow(visibleMetrics)
        TripDetailMetricRow(metrics)
    }
}

@Composable
private fun TripDetailMetricRow(metrics: List<Pair<String, AnnotatedString>>) {
    val density = LocalDensity.current
    // Font scales below 1 are raised to 1, so only enlarged system text counts as compact. The
    // other trigger is a width under 340dp.
    val textScale = density.fontScale.coerceAtLeast(1f)
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Compact mode shrinks the label from 12 to 11sp and the value from 15 to 13sp, and
        // lengthens the dividers from 26 to 30dp.
        val compactText = textScale > 1f || maxWidth < 340.dp

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 1.dp,
                    color = DetailPrimary.copy(alpha = 0.13f),
                    shape = RoundedCornerShape(18.dp)
                )
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A divider goes before every item except the first, so n items get n-1 dividers. All
            // items share the width equally through weight(1f).
            metrics.forEachIndexed { index, (label, value) ->
                if (index > 0) {
                    Box(
                        modifier = Modifier
                            .size(width = 1.dp, height = if (compactText) 30.dp else 26.dp)
                            .background(DetailPrimary.copy(alpha = 0.11f))
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(label, color = DetailPrimary.copy(alpha = 0.72f), fontSize = if (compactText) 11.sp else 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        text = value,
                        color = DetailPrimary,
                        fontSize = if (compactText) 13.sp else 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.TripDetailMetricRowContent(
    density: Float,
    values: List<Pair<String, AnnotatedString>>,
) {
    // Fit as many cards of the minimum width per row as there is room for, between one and three.
    val minCardWidth = 100.dp * density
    // n cards of width w with 10dp gaps need n·w + (n-1)·10 ≤ maxWidth, which is the same as n ≤
    // (maxWidth+10)/(w+10). For example, with maxWidth 328dp and density 1, 338/110 ≈ 3.07 gives 3
    // columns; with density 1.3 (w = 130dp), 338/140 ≈ 2.41 gives 2.
    val columns = ((maxWidth + 10.dp) / (minCardWidth + 10.dp)).toInt().coerceIn(1, 3)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked can leave a shorter last row. Its cards use weight(1f), so they stretch to fill
        // the row rather than keep the width of the cards above.
        values.chunked(columns).forEach { rowValues ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowValues.forEach { (label, value) ->
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight()
                            .heightIn(min = 92.dp)
                            .tripDetailGlass(RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    ) {
                        MaodouText(label, fontSize = 13.sp, color = DetailSecondary)
                        // If the value does not fit at 26sp, auto-size steps down 1sp at a time to
                        // at least 18sp.
                        MaodouText(value, modifier = Modifier.fillMaxWidth(), fontSize = 26.sp, color = DetailPrimary, fontWeight = FontWeight.Bold, letterSpacing = (-.02).em, autoSize = TextAutoSize.StepBased(minFontSize = 18.sp, maxFontSize = 26.sp, stepSize = 1.sp))
                    }
                }
            }
        }
    }
}

@Composable
private fun TripDetailDrivingCard(summary: TripSummary) {
    val driving = summary.driving

    Column(
        modifier = Modifier.fillMaxWidth().tripDetailGlass()
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MaodouText(
            text = "驾驶行为",
            color = DetailPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The counts subtitle is shown when the status is "complete" or "partial", ignoring case.
        // Any other status, a null status or a null driving summary shows the no-data text.
        // Kotlin's nullable equals returns false for null.
        val emptyText = if (driving?.status.equals("complete", ignoreCase = true) ||
            driving?.status.equals("partial", ignoreCase = true)
        ) {
            "检测到的驾驶行为次数"
        } else {
            "暂无驾驶行为数据"
        }
        MaodouText(
            text = emptyText,
            modifier = Modifier.fillMaxWidth(),
            color = DetailMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        val counts = driving?.counts
        // Each entry holds the display label, the count, and the key used to look up its
        // availability.
        val items = listOf(
            Triple("急加速", counts?.hardAcceleration, "hard_acceleration"),
            Triple("急减速", counts?.hardDeceleration, "hard_deceleration"),
            Triple("急转弯", counts?.hardTurn, "hard_turn"),
            Triple("左转向灯", counts?.leftTurnSignal, "left_turn_signal"),
            Triple("右转向灯", counts?.rightTurnSignal, "right_turn_signal"),
            Triple("刹车灯", counts?.brakeApplication, "brake_application"),
        )
        // Font scale never below 1, used to size the event count layout
        val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A count is shown only when its availability entry is COMPLETE. A PARTIAL,
                // UNAVAILABLE or missing entry, or a null count, shows "-". Counts are printed
                // unchanged here, negatives included, while TripDetailDrivingCardContent clamps
                // them to 0.
                items.forEach { (label, count, field) ->
                    MaodouText(
                        text = "$label ${count?.takeIf { detailDrivingMetricAvailable(summary.availability[field]) } ?: "-"}",
                        color = DetailPrimary,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

// Glass card with a title, a muted body line, an optional warning tint and an
// optional tappable action.
@Composable
private fun TripDetailNotice(
    title: String,
    body: String,
    warning: Boolean = false,
    action: String? = null,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .tripDetailGlass(RoundedCornerShape(14.dp))
            // Warning notices get a faint danger tint over the glass.
            .background(if (warning) MaodouColors.danger.copy(alpha = 0.14f) else Color.Transparent)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            MaodouText(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = DetailPrimary,
            )
            MaodouText(
                text = body,
                fontSize = 12.sp,
                color = DetailMuted,
            )
        }
        if (action != null) {
            // clickable comes before padding, so the 8dp padding is part of the tappable area
            // around the action text.
            MaodouText(
                modifier = Modifier
                    .clickable { onAction() }
                    .padding(8.dp),
                text = action,
                fontSize = 13.sp,
                color = MaodouColors.linkText,
            )
        }
    }
}

@Composable
private fun TripDetailState(message: String, detail: String? = null, action: String? = null, onAction: () -> Unit = {}, progress: Boolean = false) {
    // Full-width centred state with 100dp padding above and below. It serves both the loading
    // spinner and the load error with its retry link.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 100.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (progress) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaodouColors.primaryText, strokeWidth = 2.dp)
        MaodouText(message, color = DetailSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        if (detail != null) MaodouText(detail, color = DetailMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        if (action != null) MaodouText(action, modifier = Modifier.clickable(onClick = onAction).padding(8.dp), color = MaodouColors.linkText, fontSize = 14.sp)
    }
}

/**
 * When the map holds an entry with a state, only COMPLETE or PARTIAL count as available, and any
 * other state hides the metric even when a value exists. For example, "distance_km" set to
 * UNAVAILABLE with a value of 35.8 is hidden. Without an entry or state, the metric is available
 * exactly when the value is non-null.
 */
private fun detailMetricAvailable(
    availability: Map<String, MetricAvailability>,
    key: String,
    value: Double?,
): Boolean = availability[key]?.state?.let {
    it == MetricAvailabilityState.COMPLETE || it == MetricAvailabilityState.PARTIAL
} ?: (value != null)

/**
 * Stricter than detailMetricAvailable: only COMPLETE passes, and a missing entry is false rather
 * than falling back to the value.
 */
private fun detailDrivingMetricAvailable(value: MetricAvailability?): Boolean =
    value?.state == MetricAvailabilityState.COMPLETE

private fun detailDateRange(start: Instant?, end: Instant?): String {
    // Uses the device's current time zone. A missing start shows "--" and a missing end shows
    // "--:--".
    val zone = ZoneId.systemDefault()
    return "${start?.atZone(zone)?.format(detailStartFormatter) ?: "--"} - ${end?.atZone(zone)?.format(detailTimeFormatter) ?: "--:--"}"
}

/**
 * Null or non-finite values show "--". Values strictly between 0 and 1 show "<1%" rather than
 * rounding down to 0%, and other values are clamped at 0 and rounded. For example, 0.4 gives
 * "<1%", 0.0 gives "0%", -3 gives "0%" and 12.6 gives "13%".
 */
private fun detailBattery(value: Double?): String = value?.takeIf(Double::isFinite)?.let {
    if (it > 0.0 && it < 1.0) "<1%" else "${it.coerceAtLeast(0.0).roundToInt()}%"
} ?: "--"

@Composable
private fun TripDetailPreview() {
    TripDetailPreviewContent(tripDetailPreviewFixture())
}

@Composable
private fun TripDetailLongValuesPreview() {
    // Adds a long start name, large distance and battery numbers, a toll and the miles preference,
    // to exercise ellipsis, auto-size and unit conversion in the layout.
    val base = tripDetailPreviewFixture()
    TripDetailPreviewContent(
        base.copy(
            summary = base.summary.copy(
                start = TripEndpoint(31.2304, 121.4737, "上海市浦东新区陆家嘴环路上海中心大厦地下停车场入口"),
                distanceKilometers = 1234.5,
                batteryUsedPercentagePoints = 45240.0,
                averageSpeedKilometersPerHour = 123.0,
                toll = TripToll("unavailable", 123.0, null, "amap"),
            ),
        ),
        SpeedUnitPreference.MILES_PER_HOUR,
    )
}

// A capture is only usable when both of its dimensions are positive.
fun isUsableTripDetailCapture(width: Int, height: Int): Boolean {
    return width > 0 && height > 0
}

// Renders the trip detail content on the themed page background with no-op callbacks, for previews.
@Composable
private fun TripDetailPreviewContent(
    detail: TripDetail,
    speedUnit: SpeedUnitPreference = SpeedUnitPreference.KILOMETERS_PER_HOUR,
) {
    MaodouTheme {
        SelectedPageBackgroundSurface(PageBackgroundPreference("asset-02"), Modifier.fillMaxSize()) {
            // Positional arguments: state, VIN, place names on, speed unit, no share failure, and
            // a plain Modifier as reportModifier, so nothing is recorded. The four callbacks do
            // nothing.
            TripDetailContent(
                TripDetailFeatureState("preview-detail", detail, false, null),
                "PREVIEWVIN0000001",
                true,
                speedUnit,
                null,
                Modifier,
                {},
                {},
                {},
                {},
            )
        }
    }
}

private fun tripDetailPreviewFixture(): TripDetail {
    // Complete metrics count as one available sample out of one; anything else as none.
    fun availability(state: MetricAvailabilityState): MetricAvailability =
        MetricAvailability(state, if (state == MetricAvailabilityState.COMPLETE) 1 else 0, 1, null)

    // All endpoints have names and most availability keys are COMPLETE. right_turn_signal is
    // UNAVAILABLE, so the driving card shows "-" for that row whatever its count is.
    return TripDetail(
        TripSummary(
            "preview-detail",
            "fleet",
            "completed",
            Instant.parse("2026-09-22T00:18:00Z"),
            Instant.parse("2026-09-22T01:02:00Z"),
            TripEndpoint(31.2304, 121.4737, "上海中心大厦"),
            TripEndpoint(31.1443, 121.8083, "浦东国际机场"),
            35.8,
            2640.0,
            48.8,
            81.0,
            72.0,
            9.0,
            null,
            null,
            63.0,
            mapOf(
                "duration_seconds" to availability(MetricAvailabilityState.COMPLETE),
                "distance_km" to availability(MetricAvailabilityState.COMPLETE),
                "average_speed_kmh" to availability(MetricAvailabilityState.COMPLETE),
                "battery_used_percentage_points" to availability(MetricAvailabilityState.COMPLETE),
                "hard_acceleration" to availability(MetricAvailabilityState.COMPLETE),
                "hard_deceleration" to availability(MetricAvailabilityState.COMPLETE),
                "hard_turn" to availability(MetricAvailabilityState.COMPLETE),
                "left_turn_signal" to availability(MetricAvailabilityState.COMPLETE),
                "right_turn_signal" to availability(MetricAvailabilityState.UNAVAILABLE),
                "brake_application" to availability(MetricAvailabilityState.COMPLETE),
            ),
            TripToll("completed", 0.0, null, "amap"),
            TripDrivingSummary("partial", DrivingEventCounts(0, 1, null, 2, 4, 3, null), null, null, null),
        ),
        emptyList(),
        false,
    )
}

/**
 * Trip detail screen with a share overlay; the share state is kept per trip id.
 */
@Composable
internal fun TripDetailFeatureScreen(
    appUiState: AppUiState,
    route: AppRoute.TripDetail,
    detail: TripDetail? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onBack: () -> Unit,
    onRetry: () -> Unit = {},
) {
    // TripFeatureUiAdapter.detail combines the route with the loaded detail, loading flag and
    // error message into one TripDetailFeatureState for the rest of the screen.
    val featureState = TripFeatureUiAdapter.detail(route, detail, isLoading, errorMessage)
    // This one layer is written by the report's draw modifier and read by the capture, which is
    // why both receive the same instance.
    val reportLayer = rememberGraphicsLayer()
    val wallpaperBackdrop = LocalPageWallpaperBackdrop.current
    // Updated by onGloballyPositioned. The capture reads it through a lambda, so it gets the
    // position at capture time rather than the position when the capture object was created.
    val reportPositionState = remember { mutableStateOf(Offset.Zero) }
    val reportCapture =
        remember(reportLayer, wallpaperBackdrop) {
            object : TripDetailReportCapture {
                override suspend fun capture(): Bitmap? =
                    captureTripDetailReport(
                        layer = reportLayer,
                        wallpaper = wallpaperBackdrop,
                        reportPosition = { reportPositionState.value },
                    )
            }
        }
    val hapticFeedback = LocalHapticFeedback.current
    // The counter and share id are saveable and keyed by trip id. They survive configuration
    // changes and start over when the trip id changes. The failure message is only remembered, so
    // it is lost when the activity is recreated.
    var retryCounter by rememberSaveable(featureState.tripId) { mutableIntStateOf(0) }
    val shareResultState = rememberSaveable(featureState.tripId) { mutableStateOf<String?>(null) }
    var shareResult by shareResultState
    val shareFailureState = remember(featureState.tripId) { mutableStateOf<String?>(null) }
    // Starts a new share request only when the detail is loaded and no request is open.
    val onExport = {
        if (featureState.detail != null && shareResult == null) {
            // Haptic feedback runs first. Then the counter moves to the next attempt, and storing
            // the new id opens the overlay.
            hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            retryCounter += 1
            shareResult = tripDetailShareRequestId(featureState.tripId, retryCounter)
        }
    }
    val clearShareResult = { shareResult = null }
    // While a share is open, back closes the overlay instead of leaving the screen.
    BackHandler(enabled = shareResult != null, onBack = clearShareResult)
    FrostedOverlayHost(
        enabled = shareResult != null,
        overlay = { TripShareOverlay(shareResultState, reportCapture, shareFailureState) },
    ) {
        TripDetailOverlay(
            state = featureState,
            uiState = appUiState,
            layer = reportLayer,
            onBack = onBack,
            onRetry = onRetry,
            onShare = onExport,
            shareFailureState = shareFailureState,
            reportPositionState = reportPositionState,
        )
    }
}

@Composable
private fun TripShareOverlay(
    shareImagePathState: MutableState<String?>,
    capture: TripDetailReportCapture,
    shareFailureState: MutableState<String?>
) {
    // The overlay content exists only while the state holds a request id. onClose sets the state
    // to null, which also turns off the frosted overlay and the BackHandler in
    // TripDetailFeatureScreen.
    shareImagePathState.value?.let { shareImagePath ->
        TripShareImageFlowScreen(
            request = TripShareImageRequest(shareImagePath, TripShareImageSource.TRIP_DETAIL),
            captureReportImage = remember(capture) { capture::capture },
            onClose = remember(shareImagePathState) { { shareImagePathState.value = null } },
            modifier = Modifier.fillMaxSize(),
            onPreparationFailed = remember(shareFailureState) {
                { message: String -> shareFailureState.value = message }
            }
        )
    }
}

@Composable
private fun TripDetailOverlay(
    state: TripDetailFeatureState,
    uiState: AppUiState,
    layer: GraphicsLayer,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onShare: () -> Unit,
    shareFailureState: MutableState<String?>,
    reportPositionState: MutableState<Offset>
) {
    TripDetailContent(
        state = state,
        selectedVin = uiState.account.selectedVin,
        placeNamesEnabled = uiState.vehicleSettings.tripPlaceNamesEnabled(),
        speedUnit = uiState.settings.speedUnit,
        shareFailure = shareFailureState.value,
        reportModifier = Modifier
            .onGloballyPositioned { coordinates ->
                reportPositionState.value = coordinates.positionOnScreen()
            }
            .drawWithContent {
                // Each draw pass records the report into the layer and then draws that layer. The
                // on-screen report and the captured image therefore come from the same recording.
                // Without drawLayer the report would not show, because its content is drawn only
                // inside record.
                layer.record {
                    this@drawWithContent.drawContent()
                }
                drawLayer(layer)
            },
        onBack = onBack,
        onRetry = onRetry,
        onShare = onShare,
        // Retrying a failed share runs the same share action again.
        onRetryShare = onShare
    )
}

@Composable
internal fun TripDetailContent(
    state: TripDetailFeatureState,
    selectedVin: String?,
    placeNamesEnabled: Boolean,
    speedUnit: SpeedUnitPreference,
    shareFailure: String?,
    reportModifier: Modifier,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onShare: () -> Unit,
    onRetryShare: () -> Unit
) {
    // A plain float holder rather than Compose state, so changes made during scrolling cause no
    // recomposition. remember keeps the accumulated pull across recompositions.
    val pullAccumulated = remember { Ref.FloatRef() }
    val scrollState = rememberScrollState()

    // MaodouScrollEdgeLayout places the top bar and hands the body a top content padding in Dp,
    // which the body applies inside its scroll.
    MaodouScrollEdgeLayout(
        Modifier.navigationBarsPadding(),
        scrollState,
        navigationBar = {
            TripDetailTopBar(
                onBack,
                state.detail != null,
                onShare
            )
        }
    ) { contentPadding ->
        tripDetailContentBody(
            scrollState = scrollState,
            pullAccumulated = pullAccumulated,
            onBack = onBack,
            shareFailure = shareFailure,
            state = state,
            reportModifier = reportModifier,
            onRetryShare = onRetryShare,
            onRetry = onRetry,
            selectedVin = selectedVin,
            placeNamesEnabled = placeNamesEnabled,
            speedUnit = speedUnit,
            contentPadding = contentPadding
        )
    }
}

// Lays out the driving metric tiles in rows; the tiles per row (1 to 3) follow from the available width.
@Composable
internal fun BoxWithConstraintsScope.TripDetailDrivingCardContent(
    height: Float,
    tiles: List<Triple<String, Int?, String>>,
    summary: TripSummary,
) {
    // The same packing rule as the metric grid, with a minimum tile of 80dp scaled by height and
    // 10dp gaps. For example, at maxWidth 300dp and height 1, 310/90 ≈ 3.44 gives 3; at height
    // 1.5, 310/130 ≈ 2.38 gives 2. The result is clamped to 1..3.
    val columns = ((maxWidth + 10.dp) / (80.dp * height + 10.dp))
        .toInt()
        .coerceIn(1, 3)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        tiles.chunked(columns).forEach { rowTiles ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowTiles.forEach { (label, value, field) ->
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val text = if (detailDrivingMetricAvailable(summary.availability[field])) {
                            // Shown only for COMPLETE availability. Negative counts are shown as
                            // 0, and null counts or other states show "--".
                            value?.coerceAtLeast(0)?.toString() ?: "--"
                        } else {
                            "--"
                        }
                        MaodouText(
                            text = text,
                            modifier = Modifier.fillMaxWidth(),
                            color = DetailPrimary,
                            autoSize = TextAutoSize.StepBased(12.sp, 24.sp, 1.sp),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                        MaodouText(
                            text = label,
                            color = DetailMuted,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/** The accent bar beside a route row: a dot for the start (index 0) or the end, joined by a line. */
private fun DrawScope.tripDetailRouteCardDraw(index: Int) {
    val color = if (index == 0) MaodouColors.greenAccent else MaodouColors.orangeAccent
    // The radius is half the canvas width, so the dot fills the 8dp width with a 4dp radius. Its
    // centre sits 4dp lower than the radius, which leaves 4dp above the dot.
    val radius = size.width / 2f
    val center = Offset(size.width / 2f, radius + 4.dp.toPx())
    // For the start row (index 0) the line runs from the dot's centre down to the bottom of the
    // row. For the end row it runs from the top of the row down to the dot's centre.
    drawLine(DetailFaint, if (index == 0) center else Offset(center.x, 0f), if (index == 0) Offset(center.x, size.height) else center, 1.dp.toPx())
    drawCircle(color, radius, center)
}

/**
 * The scrolling body: a share failure notice, then the loading or error state, or the report (date,
 * route, metrics, driving) that reportModifier records. Pulling down past the top by 120dp goes back.
 */
@Composable
private fun tripDetailContentBody(
    scrollState: ScrollState,
    pullAccumulated: Ref.FloatRef,
    onBack: () -> Unit,
    shareFailure: String?,
    state: TripDetailFeatureState,
    reportModifier: Modifier,
    onRetryShare: () -> Unit,
    onRetry: () -> Unit,
    selectedVin: String?,
    placeNamesEnabled: Boolean,
    speedUnit: SpeedUnitPreference,
    contentPadding: Dp,
) {
    // The pull needed to go back: 120dp turned into pixels for the current density.
    val pullThreshold = with(LocalDensity.current) { 120.dp.toPx() }
    // The remembered connection always calls the newest onBack without being rebuilt when the
    // callback changes.
    val latestOnBack by rememberUpdatedState(onBack)
    val pullConnection = remember(pullAccumulated, pullThreshold) {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // available.y > 0 after the scroll means downward drag the scroll could not use,
                // which happens at the top. Any fling or other non-user source, and any event
                // without that leftover, resets the total, so the pull must be one continuous drag
                // at the top.
                if (source != NestedScrollSource.UserInput || available.y <= 0f) {
                    pullAccumulated.element = 0f
                    return Offset.Zero
                }
                pullAccumulated.element += available.y
                // At the threshold the total is reset before onBack is called, so back fires once
                // per pull. For example, at density 3 the threshold is 360px, and leftovers of
                // 150, 150 and 80 reach 380 and trigger it. Returning zero consumes nothing.
                if (pullAccumulated.element >= pullThreshold) {
                    pullAccumulated.element = 0f
                    latestOnBack()
                }
                return Offset.Zero
            }
        }
    }
    // nestedScroll comes before verticalScroll, so the connection is the scroll's parent and
    // receives its post-scroll leftovers.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(pullConnection)
            .verticalScroll(scrollState)
            .padding(top = contentPadding)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The share failure notice sits above the report, outside reportModifier, so it never
        // appears in the captured image.
        shareFailure?.let { TripDetailNotice(title = "分享失败", body = it, warning = true, action = "重试", onAction = onRetryShare) }
        val detail = state.detail
        when {
            // The spinner shows only while there is no detail yet. If a detail already exists, it
            // stays on screen even while loading is true.
            detail == null && state.isLoading -> TripDetailState("正在加载行程…", progress = true)
            detail == null -> TripDetailState(state.errorMessage ?: "行程加载失败", action = "重试", onAction = onRetry)
            else -> Column(reportModifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // With place names turned off, both endpoints are copied with a null name, so the
                // route card shows the not-recorded fallback. The coordinates are kept.
                val summary = if (placeNamesEnabled) detail.summary else detail.summary.copy(
                    start = detail.summary.start?.copy(name = null),
                    end = detail.summary.end?.copy(name = null),
                )
                TripDetailDateTitle(summary)
                TripDetailRouteCard(summary)
                TripDetailMetricRows(summary, speedUnit)
                TripDetailDrivingCard(summary)
            }
        }
    }
}
