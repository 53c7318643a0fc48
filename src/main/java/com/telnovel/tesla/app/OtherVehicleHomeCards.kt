/*
 * Builds the Compose home-screen cards for the other-vehicle dashboard: a welcome row with the
 * model name, locality and current temperature, a two-page card that swipes between music playback
 * and weather, a clock card with the phone battery level, and canvas-drawn weather icons. Every
 * card reads a ThemeDataSnapshot passed in by its caller and never fetches data itself. Cards that
 * need live data pass a set of ThemeDataRequirement values to OtherVehicleCardDataEffect, which
 * holds a coordinator subscription only while the lifecycle is resumed. The media card keeps its
 * page in a PagerState seeded from a stored boolean and writes that boolean back when a swipe
 * settles, and its weather subscription follows the same settled page. Text across the cards goes
 * through HomeCardFittedText, which shrinks a single line to fit, and temperatures are formatted
 * by otherVehicleHomeWeatherDegrees.
 */
package com.telnovel.tesla.app

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.telnovel.tesla.R
import com.telnovel.tesla.model.DailyWeatherForecastSnapshot
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.WeatherSnapshot
import com.telnovel.tesla.ui.components.MaodouBatteryIcon
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.drop

/**
 * Shared base style that callers copy with their own lineHeight. The "tnum" feature asks the font
 * for tabular digits, so a ticking clock or a changing temperature keeps the same width. Turning
 * off includeFontPadding removes Android's extra font padding, which leaves the line height in
 * control of the text box.
 */
private val homeCardTextStyle =
    TextStyle(
        fontFamily = MaodouFonts.text,
        fontFeatureSettings = "tnum",
        letterSpacing = 0.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

/**
 * Subscribes to [requirements] while the lifecycle is resumed. Nothing is subscribed when the set is
 * empty or when [dashboardCollectionAcceptance] or [otherVehicleRootAcceptance] is non-null.
 */
@Composable
private fun OtherVehicleCardDataEffect(requirements: Set<ThemeDataRequirement>) {
    // Returning before LifecycleResumeEffect takes the effect out of composition. If a condition
    // flips later, the effect is disposed and its onPauseOrDispose block closes any open
    // subscription.
    if (requirements.isEmpty() || dashboardCollectionAcceptance() != null || otherVehicleRootAcceptance() != null) {
        return
    }
    // The set is the effect key and sets compare by content, so a fresh setOf with the same
    // elements on each recomposition does not resubscribe. A set with different content disposes
    // the old subscription first and then opens a new one.
    LifecycleResumeEffect(requirements) {
        val subscription = DashboardThemeDataSubscriptions.coordinator.subscribe(requirements)
        // Closing on pause means no data flows while the screen is in the background. The next
        // resume runs the block again and opens a new subscription.
        onPauseOrDispose { subscription.close() }
    }
}

/**
 * Requests speed and location only while active is true. Passing an empty set when inactive makes
 * OtherVehicleCardDataEffect return early, which releases any subscription it held.
 */
@Composable
fun OtherVehicleHomeLocationEffect(active: Boolean) {
    OtherVehicleCardDataEffect(
        if (active) setOf(ThemeDataRequirement.SPEED, ThemeDataRequirement.LOCATION) else emptySet(),
    )
}

/**
 * Lays out a single row with the model name on the left, taking whatever width is left, and a
 * right-aligned column holding the locality and the current temperature. The temperature unit
 * follows the speed preference: kilometres per hour gives Celsius, and any other value gives
 * Fahrenheit.
 */
@Composable
fun OtherVehicleCockpitWelcome(
    snapshot: ThemeDataSnapshot,
    modelName: String,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier
) {
    val weather = snapshot.weather
    val configuration = LocalConfiguration.current
    // Uses the first configured locale and falls back to the JVM default when there is none.
    // Number formatting below depends on it.
    val locale = configuration.locales[0] ?: Locale.getDefault()
    val metric = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    // takeIf(isFinite) turns NaN or infinite readings into null, so those cases show a dash
    // instead of a bogus number.
    val celsius = weather?.temperatureCelsius?.takeIf { it.isFinite() }
    // The condition icon is only shown together with a valid temperature and a known code.
    val rawCondition = weather?.conditionCode
        ?.takeIf { celsius != null && it in homeWeatherDescriptions }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Starts at 22sp and may step down to 0.65 × 22 = 14.3sp before it ellipsizes. weight(1f)
        // gives the name the width that remains after the right column is measured.
        HomeCardFittedText(
            modelName,
            22f,
            FontWeight.Bold,
            MaodouColors.primaryText,
            0.65f,
            Modifier.weight(1f)
        )
        // Caps the right column at 130dp, so a long locality is ellipsized instead of pushing the
        // model name out.
        Column(
            modifier = Modifier.widthIn(max = 130.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.End
        ) {
            // A null locality shows the fixed placeholder text instead of leaving an empty line.
            MaodouText(
                text = snapshot.currentLocality ?: "当前位置",
                color = MaodouColors.primaryText,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = homeCardTextStyle.copy(lineHeight = 21.6.sp)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (rawCondition != null) {
                    OtherVehicleWeatherSymbol(
                        rawCondition,
                        weather?.isNight == true,
                        Modifier.size(18.dp)
                    )
                }
                // Worked example: a reading of 20.0 in metric mode gives "20°C". Otherwise it
                // becomes 20 × 1.8 + 32 = 68, which gives "68°F". "%.0f" rounds to a whole number
                // in the given locale.
                val temperature = celsius?.let { value ->
                    if (metric) {
                        String.format(locale, "%.0f°C", value)
                    } else {
                        String.format(locale, "%.0f°F", value * 1.8 + 32.0)
                    }
                } ?: "—"
                Text(
                    text = temperature,
                    color = MaodouColors.mapOverlaySecondaryText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    style = homeCardTextStyle.copy(lineHeight = 21.6.sp),
                    modifier = Modifier.semantics {
                        // The description speaks the displayed temperature with its unit, or 未知
                        // when there is none.
                        contentDescription = "实时天气 ${if (celsius != null) temperature else "未知"}"
                    }
                )
            }
        }
    }
}

/**
 * 音乐和天气位于同一张媒体卡片中，横向滑动在两页之间切换。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun OtherVehicleHomeMediaCard(
  snapshot: ThemeDataSnapshot,
  speedUnit: SpeedUnitPreference,
  modifier: Modifier = Modifier,
  musicExpanded: Boolean = false,
  musicLibrary: @Composable () -> Unit = {},
  musicPlayback: @Composable () -> Unit,
) {
  // Only the application context is used for preferences, so the remembered SharedPreferences
  // object does not hold on to an activity.
  val context = LocalContext.current
  // When acceptance is non-null, its mediaPreferences replace the app preferences file. In that
  // case OtherVehicleCardDataEffect also subscribes to nothing.
  val acceptance = otherVehicleRootAcceptance()
  val mediaPreferences = acceptance?.mediaPreferences
    ?: remember(context) {
      context.applicationContext.getSharedPreferences("other_vehicle_home_cards", Context.MODE_PRIVATE)
    }
  // Remembered per preferences object, so a different preferences source builds a new state that
  // reads its own stored page. The stored flag is read only when the state is created, and the
  // page count lambda always returns 2.
  val pagerState = remember(mediaPreferences) {
    // 按 show_weather 偏好决定起始页：开启时从天气页开始。
    PagerState(currentPage = if (mediaPreferences.getBoolean("show_weather", false)) 1 else 0) { 2 }
  }
  val haptic = LocalHapticFeedback.current
  val scope = rememberCoroutineScope()
  // The effect restarts when any key changes, and each restart applies drop(1) again. A restart
  // therefore never writes back the value it started with.
  LaunchedEffect(pagerState, mediaPreferences, haptic) {
    // This uses settledPage, so the preference write and haptic happen only once a swipe comes to
    // rest. The first value from snapshotFlow is skipped, so only later changes of the boolean count.
    snapshotFlow { pagerState.settledPage == 1 }
      .drop(1)
      .collect { atWeather ->
        mediaPreferences.edit().putBoolean("show_weather", atWeather).apply()
        // Haptic feedback fires only on arriving at the weather page. Settling back on the music
        // page just stores false.
        if (atWeather) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
      }
  }
  // The set depends on settledPage, not currentPage. A swipe still in motion therefore does not
  // change the subscription, and settling on the music page passes an empty set, which closes the
  // weather subscription.
  OtherVehicleCardDataEffect(
    if (pagerState.settledPage == 1) {
      setOf(
        ThemeDataRequirement.LOCATION,
        ThemeDataRequirement.WEATHER,
        ThemeDataRequirement.CLOCK,
        ThemeDataRequirement.LOCATION_LOCALITY,
      )
    } else {
      emptySet()
    },
  )
  val mediaTitle = stringResource(R.string.dashboard_music_now_playing)
  val mediaModifier = modifier.otherVehicleAcceptanceBounds(
    acceptance = acceptance,
    name = "musicWeatherCard",
  )
  MaodouGlassCard(
    modifier = mediaModifier,
    shape = RoundedCornerShape(22.dp),
  ) {
    // BoxWithConstraints supplies the card's maxWidth and maxHeight. The page size, the playback
    // height and the weather panel height below all use them.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
      // Each page is the card width minus 20dp, with no content padding or spacing. For example, a
      // 320dp card gets 300dp pages, and the leftover 20dp shows the edge of the neighbouring
      // page.
      HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(0.dp),
        verticalAlignment = Alignment.Top,
        pageSize = PageSize.Fixed(maxWidth - 20.dp),
        pageSpacing = 0.dp,
      ) { page ->
        Box(modifier = Modifier.fillMaxSize()) {
          // Page 0 holds the music header and playback. Any other page index renders the weather
          // panel.
          if (page == 0) {
            Column(modifier = Modifier.fillMaxSize()) {
              Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                // The label box is 22dp tall, which matches the 22dp library slot on the same row.
                Box(modifier = Modifier.fillMaxWidth().height(22.dp)) {
                  SafeRenderLabel(
                    text = mediaTitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    weight = FontWeight.SemiBold,
                    maxLines = 1,
                  )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) { musicLibrary() }
              }
              // When expanded is true, the playback area is left out and only the header row is
              // drawn.
              if (!musicExpanded) {
                // The height is 30% of the card's max height but at least 122dp. A 300dp card
                // gives 90dp, which is raised to 122dp, and a 500dp card gives 150dp. The 10dp top
                // padding is applied inside that height.
                BoxWithConstraints(
                  modifier = Modifier
                    .fillMaxWidth()
                    .height((this@BoxWithConstraints.maxHeight * 0.3f).coerceAtLeast(122.dp))
                    .padding(top = 10.dp),
                  contentAlignment = Alignment.Center,
                ) {
                  musicPlayback()
                }
              }
            }
          } else {
            // The panel gets the whole inner height of the card, measured by the outer
            // BoxWithConstraints rather than by this page.
            MediaCardWeatherPanel(
              snapshot = snapshot,
              speedUnit = speedUnit,
              cardInnerHeight = this@BoxWithConstraints.maxHeight,
            )
          }
        }
      }
      // Declared after the pager inside the same Box, so the two dots are drawn above the pages in
      // the top-end corner.
      Row(
        modifier = Modifier
          .align(Alignment.TopEnd)
          .padding(end = 8.dp, top = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
      ) {
        // Dot colour follows currentPage, so the highlight moves during a swipe. The stored
        // preference and the subscription wait for settledPage. Tapping a dot animates the pager
        // to that page.
        repeat(2) { page ->
          Box(
            modifier = Modifier
              .padding(3.dp)
              .size(5.dp)
              .clip(CircleShape)
              .clickable {
                scope.launch { pagerState.animateScrollToPage(page) }
              }
              .background(
                if (pagerState.currentPage == page) {
                  MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                  MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
                },
              ),
          )
        }
      }
      // Checked on each composition. When the system animator duration scale is 0, the rotating
      // artwork is not composed at all.
      if (shouldAutoplayOtherVehicleHomeAnimation(context)) {
        // matchParentSize stretches the artwork to the card. It sits at 30% opacity and, being
        // declared last, draws over the pager and the dots.
        RotatingMediaWeatherArtwork(
          snapshot = snapshot,
          modifier = Modifier
            .matchParentSize()
            .alpha(0.3f),
        )
      }
    }
  }
}

/**
 * These dp sizes lay out the bottom tab-dot row in otherVehicleHomeMediaCardBoxContent. The row is
 * 64 by 20, inset 6 from the end and 4 from the bottom, and holds 7dp dots.
 */
private const val HomeMediaTabDotSizeDp = 7

private const val HomeMediaTabsBottomPaddingDp = 4

private const val HomeMediaTabsEndPaddingDp = 6

private const val HomeMediaTabsHeightDp = 20

private const val HomeMediaTabsWidthDp = 64

/**
 * The row is 64dp wide, so each tab cell is 32dp and the dot centres start at 16 and 48. Shifting
 * each by 8.5dp toward the middle puts them at 24.5 and 39.5, which is 15dp apart.
 */
private const val HomeMediaTabDotTravelDp = 8.5f

// Lays out the box-constrained content of the media card: a pager above either
// a footer or a spacer, plus a row of two tab dots when the footer is hidden.
@Composable
private fun otherVehicleHomeMediaCardBoxContent(
    footerEnabled: Boolean,
    state: PagerState,
    pageContent: @Composable () -> Unit,
    snapshot: ThemeDataSnapshot,
    preference: SpeedUnitPreference,
    footer: @Composable () -> Unit,
    tabLabel: String,
    scope: CoroutineScope,
    context: Context,
    boxScope: BoxWithConstraintsScope,
) {
    // with(boxScope) gives access to maxWidth and to align(), which are defined on
    // BoxWithConstraintsScope.
    with(boxScope) {
        // Footer mode needs both the flag and a settled first page. During a swipe the layout
        // keeps its previous mode until the pager comes to rest.
        val footerMode = footerEnabled && state.settledPage == 0
        // The pager height is used only in footer mode: 112dp when the box is narrower than 300dp,
        // otherwise 108dp.
        val pagerHeight = if (maxWidth < 300.dp) 112.dp else 108.dp
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In footer mode the pager has a fixed height and the footer takes the rest. Otherwise
            // the pager takes all the height above the 24dp spacer.
            Box(
                modifier =
                    if (footerMode) {
                        Modifier
                            .fillMaxWidth()
                            .height(pagerHeight)
                    } else {
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                HorizontalPager(
                    state = state,
                    modifier = Modifier.fillMaxSize(),
                ) { page ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Page content is wrapped so that its horizontal drag changes are consumed
                        // inside the page.
                        NonSwipeDraggableContent {
                            when (page) {
                                0 -> pageContent()
                                else -> MediaListRows(snapshot, preference, Modifier.fillMaxSize())
                            }
                        }
                    }
                }
            }
            // The footer fills the remaining height with 4dp of padding above and below. Without
            // it, the 24dp spacer reserves room for the tab row, which is 20dp tall plus 4dp of
            // bottom padding.
            if (footerMode) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(top = 4.dp, bottom = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    footer()
                }
            } else {
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
        // The tab dots appear only when the footer is not shown, so the two never overlap.
        if (!footerMode) {
            Row(
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = HomeMediaTabsEndPaddingDp.dp,
                            bottom = HomeMediaTabsBottomPaddingDp.dp,
                        ).size(width = HomeMediaTabsWidthDp.dp, height = HomeMediaTabsHeightDp.dp)
                        .selectableGroup(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                repeat(2) { tabIndex ->
                    val pageIndex = tabIndex
                    // Selection follows settledPage, so a tab reads as selected only after the
                    // pager has come to rest on its page.
                    val selected = state.settledPage == pageIndex
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .semantics(mergeDescendants = false) {
                                    // Page 0 with a tabLabel of "X" is announced as "X 1/2".
                                    tabSemantics(pageIndex, tabLabel, this)
                                }.selectable(
                                    selected = selected,
                                    role = Role.Tab,
                                    onClick = {
                                        tabClick(selected, state, scope, context, pageIndex)
                                    },
                                ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Pull each dot toward the middle of the row.
                        Box(
                            modifier =
                                Modifier
                                    .offset(
                                        x = (if (pageIndex == 0) HomeMediaTabDotTravelDp else -HomeMediaTabDotTravelDp).dp,
                                        y = 0.dp,
                                    ).size(HomeMediaTabDotSizeDp.dp)
                                    .background(
                                        color =
                                            if (selected) {
                                                // The selected dot uses lightBackground and the
                                                // other uses homeVehicleStatusText, so the choice
                                                // follows the settled page.
                                                MaodouColors.lightBackground
                                            } else {
                                                MaodouColors.homeVehicleStatusText
                                            },
                                        shape = CircleShape,
                                    ),
                        )
                    }
                }
            }
        }
    }
}

// A card that shows the clock, the date and the phone battery, and a text
// helper that shrinks its text to fit the width it is given.

@Composable
private fun BoxWithConstraintsScope.OtherVehicleClockCardContent(
    batteryText: String,
    formatter: OtherVehicleClockFormatter,
    snapshot: ThemeDataSnapshot,
    batteryLevel: Int?,
    batteryColor: Color,
    textColor: Color
) {
    // The scale is (maxHeight − 24) / 100, clamped to 0.45..1. A 124dp card gives 1.0, which means
    // 48sp time and 18sp date. An 84dp card gives 0.6, which means 28.8sp and 10.8sp. A 40dp card
    // clamps to 0.45, which means 21.6sp and 8.1sp.
    val secondaryScale = ((maxHeight.value - 24f) / 100f).coerceIn(0.45f, 1f)
    val primarySize = 48f * secondaryScale
    val secondarySize = 18f * secondaryScale
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The time may shrink to 60% of its scaled size before it ellipsizes. The date below may
        // shrink only to 70%.
        HomeCardFittedText(
            text = formatter.timeText(snapshot.clock),
            fontSize = primarySize,
            weight = FontWeight.SemiBold,
            color = MaodouColors.primaryText,
            minimumScale = 0.60f
        )
        HomeCardFittedText(
            text = formatter.dateText(snapshot.clock),
            fontSize = secondarySize,
            weight = FontWeight.Medium,
            color = MaodouColors.mapOverlaySecondaryText,
            minimumScale = 0.70f
        )
    }

    // Pinned to the bottom start of the card, independent of the time column. Merged semantics
    // make the icon and text read as a single battery description.
    Row(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 20.dp, end = 20.dp, bottom = 20.dp)
            .semantics(mergeDescendants = true) { contentDescription = "手机电量 $batteryText" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null percent is passed through unchanged, and the icon component decides how to draw
        // an unknown level.
        MaodouBatteryIcon(
            percent = batteryLevel,
            color = batteryColor,
            modifier = Modifier.size(22.dp, 10.246061.dp)
        )
        // Uses the same scaled secondary size as the date, with a line height of 1.2 times that
        // size.
        Text(
            text = batteryText,
            color = textColor,
            fontSize = secondarySize.sp,
            fontWeight = FontWeight.Medium,
            style = homeCardTextStyle.copy(lineHeight = (secondarySize * 1.2f).sp)
        )
    }
}

/**
 * Draws one line that never wraps. Autosize steps down from fontSize to fontSize × minimumScale in
 * 0.25sp steps until the text fits, and anything still too wide is ellipsized. For example, 44f at
 * 0.60 can go down to 26.4sp. fillMaxWidth is always appended to the caller's modifier, so fitting
 * is measured against the full width offered.
 */
@Composable
private fun HomeCardFittedText(
    text: String,
    fontSize: Float,
    weight: FontWeight,
    color: Color,
    minimumScale: Float,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start
) {
    // An em line height scales with whichever size autosize picks, so a shrunken line keeps the
    // same proportions.
    val textStyle = homeCardTextStyle.copy(lineHeight = 1.2.em)
    Text(
        text = text,
        color = color,
        fontWeight = weight,
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        style = textStyle,
        autoSize = TextAutoSize.StepBased(
            minFontSize = (fontSize * minimumScale).sp,
            maxFontSize = fontSize.sp,
            stepSize = 0.25.sp
        ),
        modifier = modifier.fillMaxWidth()
    )
}

// Weather card content: reads the weather snapshot, formats the day label and degrees, and lays the
// content out in a BoxWithConstraints.
@Composable
private fun OtherVehicleWeatherContent(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier,
) {
    // Simple weather layout used by MediaListRows, which shows the weekday, the temperature and
    // the condition centred in a column.
    val weather = snapshot.weather
    val isKilometers = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    val temperature = weather?.temperatureCelsius
        ?.takeIf { it.isFinite() }
    // A condition is only shown alongside a temperature and when a description exists for it.
    val condition = weather?.conditionCode
        ?.takeIf { temperature != null && it in homeWeatherDescriptions }
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    // The "EEE" pattern gives an abbreviated weekday name in the current locale. The formatter is
    // fixed to UTC and remembered per locale.
    val dayLabelFormatter = remember(locale) { DateTimeFormatter.ofPattern("EEE", locale).withZone(ZoneOffset.UTC) }
    // Offsets outside one day either way are treated as invalid.
    val utcOffsetSeconds = weather?.utcOffsetSeconds
        ?.takeIf { it in -24 * 60 * 60..24 * 60 * 60 }
        ?.toLong()
        ?: 0L

    // Passes isKilometers as the unit flag, so the unit follows the speed preference here too.
    fun degrees(value: Double): String =
        otherVehicleHomeWeatherDegrees(value, isKilometers, locale)

    // Instant.now() is read during composition, so the label refreshes only when this recomposes.
    // Example: at 20:00 UTC on a Monday with an offset of 28,800 seconds, the shifted instant is
    // 04:00 Tuesday, which shows "Tue" in an English locale.
    BoxWithConstraints(modifier = modifier) {
        // The formatter works in UTC, so shifting by the offset yields the local day.
        val dayLabel = dayLabelFormatter.format(Instant.now().plusSeconds(utcOffsetSeconds))
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weekday is always shown, even when there is no weather snapshot.
            Text(text = dayLabel)
            if (temperature != null) {
                Text(text = degrees(temperature))
            }
            if (condition != null) {
                // Shows the condition code string as it is, not its description.
                Text(text = condition)
            }
        }
    }
}

/**
 * Weather panel for the media card. The left 46% shows the current condition, temperature and
 * locality, and the right side holds the daily forecast columns. An empty condition string means
 * no current condition is known.
 */
@Composable
private fun OtherVehicleWeatherContent(
    weather: WeatherSnapshot?,
    theme: ThemeDataSnapshot,
    temperatureCelsius: Double?,
    condition: String,
    useCelsius: Boolean,
) {
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    // The "M/d" pattern is formatted in UTC, and the times passed in are shifted by the forecast
    // offset first, so the dates come out in the forecast's local time.
    val forecastFormatter = remember(locale) { DateTimeFormatter.ofPattern("M/d", locale).withZone(ZoneOffset.UTC) }
    // Same rule as the simpler layout: offsets beyond plus or minus 86,400 seconds fall back to 0.
    val forecastOffsetSeconds = weather?.utcOffsetSeconds
        ?.takeIf { it in -24 * 60 * 60..24 * 60 * 60 }
        ?.toLong()
        ?: 0L
    // Starts at the current time and updates every 30 minutes (1,800,000 ms). The "today" label
    // therefore catches up within half an hour of midnight. The loop is cancelled when this leaves
    // composition.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            kotlinx.coroutines.delay(30 * 60 * 1000L)
            value = System.currentTimeMillis()
        }
    }
    // The fixed 148dp height is the upper bound. A smaller height limit from the parent makes
    // maxHeight smaller and triggers the compact rules.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(148.dp),
    ) {
        // Short cards shrink the text and show fewer forecast days.
        val compact = maxHeight < 85.dp
        // Five days are requested at 92dp or taller and three below that. Between 85 and 92dp the
        // text is not compact but only three days are shown.
        val forecast = otherVehicleHomeForecast(weather, theme.clock, if (maxHeight < 92.dp) 3 else 5)
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Column(
                Modifier
                    .fillMaxHeight()
                    .width(this@BoxWithConstraints.maxWidth * 0.46f)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty condition draws no icon. That happens when MediaCardWeatherPanel
                    // found no finite temperature.
                    if (condition.isNotEmpty()) {
                        OtherVehicleWeatherSymbol(condition, weather?.isNight == true, Modifier.size(18.dp))
                    }
                    // An empty or unknown code has no entry in homeWeatherDescriptions, so the
                    // placeholder text appears instead.
                    MaodouText(
                        homeWeatherDescriptions[condition] ?: "暂无天气数据",
                        color = MaodouColors.primaryText,
                        fontSize = if (compact) 10.sp else 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The unit letter is appended after the formatted degrees, "C" or "F" by the flag.
                // A null temperature shows an em dash.
                val temperatureText = temperatureCelsius?.let {
                    "${otherVehicleHomeWeatherDegrees(it, useCelsius, locale)}${if (useCelsius) "C" else "F"}"
                } ?: "\u2014"
                // Sizes are 28 when compact, 36 under 110dp and 44 otherwise. The full 148dp
                // height uses 44.
                HomeCardFittedText(
                    text = temperatureText,
                    fontSize = if (compact) 28f else if (this@BoxWithConstraints.maxHeight < 110.dp) 36f else 44f,
                    weight = FontWeight.Medium,
                    color = MaodouColors.primaryText,
                    minimumScale = 0.60f,
                )
                HomeCardFittedText(
                    text = theme.currentLocality ?: "当前位置",
                    fontSize = if (compact) 12f else 15f,
                    weight = FontWeight.SemiBold,
                    color = MaodouColors.primaryText,
                    minimumScale = 0.70f,
                )
            }
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                // With no forecast days, a centred placeholder of up to two lines takes the whole
                // right side.
                if (forecast.isEmpty()) {
                    MaodouText(
                        "暂无天气数据",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaodouColors.secondaryText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                } else {
                    BoxWithConstraints(Modifier
                        .fillMaxSize()
                        .padding(horizontal = 2.dp)) {
                        // Columns are clamped to 1..5. For example, a 180dp area with five days
                        // gives 36dp columns and a 20dp icon, while three days give 60dp columns
                        // and a 27dp icon, as long as the height is at least 84dp.
                        val columns = forecast.size.coerceIn(1, 5)
                        val columnWidth = maxWidth / columns
                        val iconSize = when {
                            maxHeight < 84.dp -> 18.dp
                            columnWidth < 50.dp -> 20.dp
                            columnWidth < 58.dp -> 22.dp
                            else -> 27.dp
                        }
                        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                            // Columns get equal weights, with 3dp of end padding on every column
                            // except the last.
                            forecast.forEachIndexed { index, item ->
                                Column(
                                    Modifier.weight(1f).fillMaxHeight().padding(end = if (index == forecast.lastIndex) 0.dp else 3.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    // The day and "now" are shifted by the same offset, so the
                                    // "today" check compares local calendar days.
                                    HomeCardFittedText(
                                        text = formatOtherVehicleForecastDay(
                                            item.timestamp.plusSeconds(forecastOffsetSeconds),
                                            forecastFormatter,
                                            now + forecastOffsetSeconds * 1000L,
                                        ),
                                        fontSize = 11f,
                                        weight = FontWeight.Medium,
                                        color = MaodouColors.primaryText,
                                        minimumScale = 0.8f,
                                    )
                                    // Forecast icons are always drawn in their day form, whatever
                                    // the current isNight flag says.
                                    OtherVehicleWeatherSymbol(item.conditionCode, false, Modifier.size(iconSize))
                                    // With four or more columns the text drops from 11 to 10 units
                                    // to fit the narrower cells.
                                    HomeCardFittedText(
                                        text = homeWeatherDescriptions[item.conditionCode] ?: "\u2014",
                                        fontSize = if (columns >= 4) 10f else 11f,
                                        weight = FontWeight.Medium,
                                        color = MaodouColors.primaryText,
                                        minimumScale = 0.6f,
                                    )
                                    MaodouText(
                                        otherVehicleHomeWeatherDegrees(item.minimumCelsius, useCelsius, locale),
                                        color = MaodouColors.primaryText,
                                        fontSize = if (columns >= 4) 10.sp else 11.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        letterSpacing = 0.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    MaodouText(
                                        otherVehicleHomeWeatherDegrees(item.maximumCelsius, useCelsius, locale),
                                        color = MaodouColors.primaryText,
                                        fontSize = if (columns >= 4) 10.sp else 11.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        letterSpacing = 0.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Daily forecast rows of the other-vehicle weather card: date, condition symbol, minimum and maximum temperature.
@Composable
private fun BoxWithConstraintsScope.OtherVehicleWeatherContent(
    forecasts: List<DailyWeatherForecastSnapshot>,
    formatter: DateTimeFormatter,
    timezoneOffsetSeconds: Long,
    fahrenheit: Boolean,
    locale: Locale,
    degrees: (fahrenheit: Boolean, locale: Locale, celsius: Double) -> String
) {
    // 中文注释：每行温度固定占同等宽度，避免 -8° 和 13° 这类数字长度不同时造成错位。
    val temperatureWidth = ((maxWidth - 20.dp - 18.dp - 12.dp) / 2f)
        .coerceIn(0.dp, 32.dp)
    // Example for the shared temperature width: a 120dp box gives (120 − 50) / 2 = 35dp, clamped
    // to 32dp, and a 90dp box gives 20dp per column. The 18 and 12 subtracted match the icon width
    // and the three 4dp gaps.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        // Each row has weight 1, so n forecast days split the height into n equal rows.
        forecasts.forEach { forecast ->
            val dateText = formatter.format(forecast.timestamp.plusSeconds(timezoneOffsetSeconds))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The date takes whatever width is left after the icon and the two fixed
                // temperature columns.
                HomeCardFittedText(
                    text = dateText,
                    fontSize = 12f,
                    weight = FontWeight.SemiBold,
                    color = MaodouColors.primaryText,
                    minimumScale = 0.7f,
                    modifier = Modifier.weight(1f)
                )
                OtherVehicleWeatherSymbol(
                    condition = forecast.conditionCode,
                    night = false,
                    modifier = Modifier.size(width = 18.dp, height = 16.dp)
                )
                // The minimum temperature is drawn lighter and in normal weight. Both temperature
                // columns may shrink to half size and are right-aligned, so their digits line up.
                HomeCardFittedText(
                    text = degrees(
                        fahrenheit,
                        locale,
                        forecast.minimumCelsius
                    ),
                    fontSize = 12f,
                    weight = FontWeight.Normal,
                    color = MaodouColors.mapOverlaySecondaryText,
                    minimumScale = 0.5f,
                    modifier = Modifier.width(temperatureWidth),
                    textAlign = TextAlign.Right
                )
                HomeCardFittedText(
                    text = degrees(
                        fahrenheit,
                        locale,
                        forecast.maximumCelsius
                    ),
                    fontSize = 12f,
                    weight = FontWeight.Medium,
                    color = MaodouColors.primaryText,
                    minimumScale = 0.5f,
                    modifier = Modifier.width(temperatureWidth),
                    textAlign = TextAlign.Right
                )
            }
        }
    }
}

/**
 * Branches are tested in order, and most match by substring. A code containing both "thunder" and
 * "rain" therefore draws the thunder icon, and a null code falls through to the sun. Every
 * coordinate is a fraction of the canvas size, so the icon scales with the modifier.
 */
@Composable
private fun OtherVehicleWeatherSymbol(
    condition: String?,
    night: Boolean,
    modifier: Modifier
) {
    // 中文注释：天气图标直接由向量图形绘制。
    Canvas(modifier = modifier) {
        // The stroke is 10.5% of the shorter side, so an 18-pixel canvas gives about 1.9 pixels.
        // Each shape uses a fraction of this stroke.
        val stroke = size.minDimension * 0.105f
        // left and top are used only by the cloud base in the partly cloudy branch.
        val left = size.width * 0.3f
        val top = size.height * 0.66f
        // A cloud made of three overlapping circles on a rounded base that spans 31% to 87% of the
        // width.
        fun cloud() {
            drawCircle(cloudLight, size.minDimension * 0.17f, Offset(size.width * 0.45f, size.height * 0.45f))
            drawCircle(cloudLight, size.minDimension * 0.21f, Offset(size.width * 0.66f, size.height * 0.47f))
            drawCircle(cloudLight, size.minDimension * 0.15f, Offset(size.width * 0.83f, size.height * 0.56f))
            drawRoundRect(
                cloudLight,
                topLeft = Offset(size.width * 0.31f, size.height * 0.53f),
                size = Size(size.width * 0.56f, size.height * 0.25f),
                cornerRadius = CornerRadius(size.height * 0.13f)
            )
        }
        // Draws 3 or 4 slanted streaks starting at 22% of the width and 10% apart. Each top end
        // sits 6% to the right of its bottom end. A strong rain gives streaks at 22, 32, 42 and
        // 52%.
        fun rain(strong: Boolean) {
            val y = size.height * 0.79f
            val segment = size.width * 0.1f
            val count = if (strong) 4 else 3
            val startX = size.width * 0.22f
            repeat(count) { index ->
                val x = startX + segment * index
                drawLine(Color(0xFF66A8FF), Offset(x + size.width * 0.06f, y), Offset(x, y + size.height * 0.1f), stroke * 0.64f, StrokeCap.Round)
            }
        }
        when {
            // The bolt runs from the cloud's lower edge down to the bottom edge of the canvas.
            condition?.contains("thunder") == true -> {
                cloud()
                val bolt = Path().apply {
                    moveTo(size.width * 0.53f, size.height * 0.64f)
                    lineTo(size.width * 0.38f, size.height * 0.86f)
                    lineTo(size.width * 0.50f, size.height * 0.86f)
                    lineTo(size.width * 0.44f, size.height)
                    lineTo(size.width * 0.63f, size.height * 0.74f)
                    lineTo(size.width * 0.51f, size.height * 0.74f)
                    close()
                }
                drawPath(bolt, boltColor)
            }
            // The streaks start at 79% of the height, just under the cloud base, which ends at 53%
            // + 25% = 78%.
            condition?.contains("rain") == true -> {
                rain(strong = true)
                cloud()
            }
            // Sleet adds three pellets at 84% of the height, at 34, 54 and 74% of the width, under
            // the lighter rain.
            condition?.contains("sleet") == true -> {
                rain(strong = false)
                cloud()
                drawCircle(Color(0xFF8FD3FF), size.minDimension * 0.055f, Offset(size.width * 0.34f, size.height * 0.84f))
                drawCircle(Color(0xFF8FD3FF), size.minDimension * 0.055f, Offset(size.width * 0.54f, size.height * 0.84f))
                drawCircle(Color(0xFF8FD3FF), size.minDimension * 0.055f, Offset(size.width * 0.74f, size.height * 0.84f))
            }
            // Each flake is a plus sign made of two crossing strokes, at 18, 30 and 42% of the
            // width.
            condition?.contains("snow") == true -> {
                cloud()
                val y = size.height * 0.82f
                val segment = size.width * 0.12f
                val startX = size.width * 0.18f
                repeat(3) { index ->
                    val x = startX + segment * index
                    drawLine(Color(0xFFD8F0FF), Offset(x, y - size.height * 0.08f), Offset(x, y + size.height * 0.08f), stroke * 0.58f, StrokeCap.Round)
                    drawLine(Color(0xFFD8F0FF), Offset(x - size.width * 0.07f, y), Offset(x + size.width * 0.07f, y), stroke * 0.58f, StrokeCap.Round)
                }
            }
            // Fog and overcast need an exact match, unlike the substring branches above them.
            condition == "fog" -> {
                repeat(3) { index ->
                    val y = size.height * (0.38f + index * 0.18f)
                    drawLine(cloudLight, Offset(size.width * 0.16f, y), Offset(size.width * 0.84f, y), stroke * 0.56f, StrokeCap.Round)
                }
            }
            // A larger cloud with no sun or moon behind it.
            condition == "overcast" -> {
                drawCircle(cloudLight, size.minDimension * 0.18f, Offset(size.width * 0.40f, size.height * 0.54f))
                drawCircle(cloudLight, size.minDimension * 0.25f, Offset(size.width * 0.62f, size.height * 0.48f))
                drawCircle(cloudLight, size.minDimension * 0.18f, Offset(size.width * 0.82f, size.height * 0.58f))
                drawRoundRect(
                    cloudLight,
                    topLeft = Offset(size.width * 0.24f, size.height * 0.52f),
                    size = Size(size.width * 0.60f, size.height * 0.28f),
                    cornerRadius = CornerRadius(size.height * 0.14f)
                )
            }
            // A partly_cloudy_night code takes this branch only when night is true. Otherwise it
            // falls through to the "night" branch below and draws a plain moon. A
            // partly_cloudy_day code drawn at night also gets the crescent here.
            condition == "partly_cloudy_day" || (condition == "partly_cloudy_night" && night) -> {
                val sunCenter = Offset(size.width * 0.34f, size.height * 0.34f)
                // This local sunColor hides the top-level colour, so the night crescent below uses
                // the moon colour.
                val sunColor = if (night) moonColor else sunColor
                if (night) {
                    // The crescent is a moon-coloured circle partly covered by a dark circle
                    // shifted up and to the right.
                    drawCircle(sunColor, size.minDimension * 0.3f, Offset(size.width * 0.42f, size.height * 0.28f))
                    drawCircle(Color(0xFF101B2B), size.minDimension * 0.28f, Offset(size.width * 0.53f, size.height * 0.22f))
                } else {
                    drawCircle(sunColor, size.minDimension * 0.18f, sunCenter)
                }
                drawCircle(cloudLight, size.minDimension * 0.15f, Offset(size.width * 0.56f, size.height * 0.55f))
                drawCircle(cloudLight, size.minDimension * 0.18f, Offset(size.width * 0.72f, size.height * 0.57f))
                drawCircle(cloudLight, size.minDimension * 0.13f, Offset(size.width * 0.86f, size.height * 0.64f))
                drawRoundRect(
                    cloudLight,
                    topLeft = Offset(left, top),
                    size = Size(size.width * 0.50f, size.height * 0.22f),
                    cornerRadius = CornerRadius(size.height * 0.11f)
                )
            }
            // Any other code containing "night" gets a larger crescent built the same way.
            condition?.contains("night") == true -> {
                drawCircle(moonColor, size.minDimension * 0.42f, Offset(size.width * 0.50f, size.height * 0.48f))
                drawCircle(Color(0xFF101B2B), size.minDimension * 0.38f, Offset(size.width * 0.64f, size.height * 0.42f))
            }
            else -> {
                // The fallback sun is centred at 50% of the width and 54% of the height.
                drawCircle(sunColor, size.minDimension * 0.30f, Offset(size.width * 0.50f, size.height * 0.54f))
                repeat(8) { index ->
                    val angle = Math.PI * 2.0 * index / 8.0
                    val inner = size.minDimension * 0.42f
                    val outer = size.minDimension * 0.54f
                    drawLine(
                        color = sunColor,
                        start = Offset(
                            size.width * 0.5f + kotlin.math.cos(angle).toFloat() * inner,
                            size.height * 0.54f + kotlin.math.sin(angle).toFloat() * inner
                        ),
                        end = Offset(
                            size.width * 0.5f + kotlin.math.cos(angle).toFloat() * outer,
                            size.height * 0.54f + kotlin.math.sin(angle).toFloat() * outer
                        ),
                        strokeWidth = stroke * 0.46f,
                        cap = StrokeCap.Round
                    )
                }
            }
        }
    }
}

// Draws the weather icon on a 24x24 grid, scaled and centred to the canvas size.
private fun DrawScope.drawWeatherSymbolOnCanvas(condition: String?, isNight: Boolean) {
    val color = MaodouColors.primaryText
    // One grid unit is the shorter side divided by 24. Example: a 48 × 36 canvas gives a unit of
    // 1.5 and an x offset of (48 − 36) / 2 = 6, so point(12, 12) maps to (24, 18).
    val unit = minOf(size.width, size.height) / 24f
    fun point(x: Float, y: Float): Offset {
        val offsetX = (size.width - 24f * unit) / 2f
        val offsetY = (size.height - 24f * unit) / 2f
        return Offset(offsetX + x * unit, offsetY + y * unit)
    }
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
        drawLine(color, point(x1, y1), point(x2, y2), strokeWidth = unit * 1.8f, cap = StrokeCap.Round)
    }
    // A null condition draws a bulb circle, a vertical line and an outlined rounded bar, then
    // returns before any sun or cloud code runs.
    if (condition == null) {
        drawCircle(color, radius = unit * 3.2f, center = point(12f, 18f))
        line(12f, 5f, 12f, 17f)
        drawRoundRect(color, point(9.5f, 2f), Size(unit * 5f, unit * 16f), CornerRadius(unit * 2.5f), style = Stroke(unit * 1.5f))
        return
    }
    // Only "clear" and "partlyCloudy" get a sun or a moon. At night the moon path replaces the
    // sun.
    val drawSun = condition in setOf("clear", "partlyCloudy")
    if (drawSun) {
        if (isNight) {
            val moon = Path().apply {
                moveTo(point(13f, 3f).x, point(13f, 3f).y)
                cubicTo(point(3f, 2f).x, point(3f, 2f).y, point(2f, 16f).x, point(2f, 16f).y, point(12f, 18f).x, point(12f, 18f).y)
                cubicTo(point(18f, 19f).x, point(18f, 19f).y, point(20f, 14f).x, point(20f, 14f).y, point(20f, 12f).x, point(20f, 12f).y)
                cubicTo(point(12f, 15f).x, point(12f, 15f).y, point(9f, 7f).x, point(9f, 7f).y, point(13f, 3f).x, point(13f, 3f).y)
                close()
            }
            drawPath(moon, color)
        } else {
            // The sun sits in the centre for clear skies and moves to the upper left when a cloud
            // follows. Its rays run from 6 to 8 units out.
            val center = if (condition == "clear") point(12f, 12f) else point(8f, 8f)
            drawCircle(color, radius = unit * 4f, center = center)
            repeat(8) { index ->
                val angle = Math.PI * index / 4.0
                val start = center + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * 6f * unit
                val end = center + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * 8f * unit
                drawLine(color, start, end, strokeWidth = unit * 1.6f, cap = StrokeCap.Round)
            }
        }
    }
    // Every code except "clear" draws the cloud, so unknown codes show a plain cloud.
    if (condition != "clear") {
        val cloud = Path().apply {
            moveTo(point(5f, 17f).x, point(5f, 17f).y)
            cubicTo(point(-1f, 16f).x, point(-1f, 16f).y, point(1f, 9f).x, point(1f, 9f).y, point(7f, 10f).x, point(7f, 10f).y)
            cubicTo(point(9f, 2f).x, point(9f, 2f).y, point(19f, 5f).x, point(19f, 5f).y, point(19f, 11f).x, point(19f, 11f).y)
            cubicTo(point(25f, 10f).x, point(25f, 10f).y, point(25f, 17f).x, point(25f, 17f).y, point(19f, 17f).x, point(19f, 17f).y)
            close()
        }
        drawPath(cloud, color)
        // Rain-like codes get three slanted lines at x 7, 13 and 19, and drizzle ends them at y 21
        // instead of 24. Thunderstorm, fog and snow each add their own mark under the cloud.
        when (condition) {
            "rain", "freezingRain", "drizzle", "showers" ->
                repeat(3) { index ->
                    val x = 7f + index * 6f
                    line(x, 20f, x - 2f, if (condition == "drizzle") 21f else 24f)
                }
            "thunderstorm" -> {
                val bolt = Path().apply {
                    moveTo(point(13f, 15f).x, point(13f, 15f).y)
                    lineTo(point(8f, 21f).x, point(8f, 21f).y)
                    lineTo(point(12f, 21f).x, point(12f, 21f).y)
                    lineTo(point(10f, 25f).x, point(10f, 25f).y)
                    lineTo(point(18f, 18f).x, point(18f, 18f).y)
                    lineTo(point(13f, 18f).x, point(13f, 18f).y)
                    close()
                }
                drawPath(bolt, color)
            }
            "fog" -> {
                line(4f, 20f, 20f, 20f)
                line(7f, 23f, 18f, 23f)
            }
            "snow" ->
                repeat(3) { index ->
                    drawCircle(color, radius = unit * 1.2f, center = point(6f + index * 6f, 21f))
                }
        }
    }
}

/**
 * Returns 2 regardless of any input.
 */
internal fun otherVehicleHomeMediaCardSpan(): Int = 2

/**
 * Shows the clock, the date and the phone battery in a glass card. The battery text and colour are
 * chosen here: 15 gives "15%" in the danger colour because it is 20 or less, 21 uses the primary
 * colour, and a null level gives "—" in the primary colour.
 */
@Composable
internal fun OtherVehicleClockCard(theme: ThemeDataSnapshot, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    // The system 12/24-hour setting is read on each composition. A change rebuilds the formatter
    // through the remember key.
    val uses24Hour = android.text.format.DateFormat.is24HourFormat(context)
    val formatter = remember(locale, uses24Hour) { OtherVehicleClockFormatter(locale, java.time.ZoneId.systemDefault(), uses24Hour) }
    val level = theme.phoneBatteryPercent
    MaodouGlassCard(modifier, RoundedCornerShape(22.dp)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            OtherVehicleClockCardContent(
                level?.let { "$it%" } ?: "—",
                formatter,
                theme,
                level,
                if (level != null && level <= 20) MaodouColors.danger else MaodouColors.primaryText,
                MaodouColors.mapOverlaySecondaryText,
            )
        }
    }
}

/**
 * Fixed colours used by OtherVehicleWeatherSymbol for clouds, the sun, the moon and the bolt.
 */
private val cloudLight = Color(0xFFE6ECF4)
private val sunColor = Color(0xFFFFC23D)
private val moonColor = Color(0xFFF2E3A6)
private val boltColor = Color(0xFFFFD84A)

/**
 * Forwards to Text with ellipsis overflow and the given style and weight.
 */
@Composable
private fun SafeRenderLabel(text: String, modifier: Modifier, color: Color, style: TextStyle, weight: FontWeight, maxLines: Int) {
    Text(text, modifier, color = color, fontWeight = weight, maxLines = maxLines, overflow = TextOverflow.Ellipsis, style = style)
}

/**
 * The condition code is passed only when the temperature is finite. Otherwise an empty string goes
 * through, which hides the icon and shows the placeholder description.
 */
@Composable
private fun MediaCardWeatherPanel(snapshot: ThemeDataSnapshot, speedUnit: SpeedUnitPreference, cardInnerHeight: Dp) {
    val weather = snapshot.weather
    val celsius = weather?.temperatureCelsius?.takeIf { it.isFinite() }
    Box(Modifier.fillMaxWidth().height(cardInnerHeight)) {
        OtherVehicleWeatherContent(
            weather,
            snapshot,
            celsius,
            weather?.conditionCode?.takeIf { celsius != null }.orEmpty(),
            speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR,
        )
    }
}

/**
 * Compares whole days since the epoch, taking seconds for the day and milliseconds for now.
 * Example: epochSecond 914,000 gives day 10, and nowMillis 867,600,000 also gives day 10, so the
 * label is "今天". Any other day uses the formatter.
 */
private fun formatOtherVehicleForecastDay(day: Instant, formatter: DateTimeFormatter, nowMillis: Long): String =
    if (day.epochSecond / 86_400 == nowMillis / 86_400_000) "今天" else formatter.format(day)

/**
 * Reads the global animator duration scale, defaulting to 1 when unset. Only a scale of 0 turns
 * the artwork off.
 */
private fun shouldAutoplayOtherVehicleHomeAnimation(context: Context): Boolean =
    android.provider.Settings.Global.getFloat(context.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f

@Composable
private fun RotatingMediaWeatherArtwork(snapshot: ThemeDataSnapshot, modifier: Modifier) {
    // Turns 0 to 360 degrees over 20,000 ms with linear easing and repeats, which is 18 degrees
    // per second.
    val angle by rememberInfiniteTransition(label = "mediaWeatherArtwork")
        .animateFloat(0f, 360f, infiniteRepeatable(tween(20_000, easing = LinearEasing)), label = "mediaWeatherArtworkAngle")
    // rotationZ in graphicsLayer spins the whole icon about the centre of its layer, without a new
    // layout pass.
    OtherVehicleWeatherSymbol(snapshot.weather?.conditionCode, snapshot.weather?.isNight == true, modifier.graphicsLayer { rotationZ = angle })
}

@Composable
private fun NonSwipeDraggableContent(content: @Composable () -> Unit) {
    // pointerInput(Unit) is never restarted. Every horizontal drag change inside the content is
    // consumed.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectHorizontalDragGestures { change, _ -> change.consume() } }) {
        content()
    }
}

@Composable
private fun MediaListRows(snapshot: ThemeDataSnapshot, preference: SpeedUnitPreference, modifier: Modifier) {
    // Delegates to the snapshot-based OtherVehicleWeatherContent overload.
    OtherVehicleWeatherContent(snapshot, preference, modifier)
}

/**
 * Page numbers are announced from 1, so page index 1 reads as "2/2".
 */
private fun tabSemantics(pageIndex: Int, tabLabel: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "$tabLabel ${pageIndex + 1}/2"
}

private fun tabClick(selected: Boolean, state: PagerState, scope: CoroutineScope, context: Context, pageIndex: Int) {
    // Tapping the tab that is already selected does nothing, so the pager is not animated to the
    // page it is already on.
    if (selected) return
    scope.launch { state.animateScrollToPage(pageIndex) }
}
