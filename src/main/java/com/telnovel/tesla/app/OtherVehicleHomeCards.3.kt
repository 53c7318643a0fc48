package com.telnovel.tesla.app

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouGlassCard
import kotlinx.coroutines.launch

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
  val context = LocalContext.current
  val acceptance = otherVehicleRootAcceptance()
  // Without an acceptance host, this falls back to a private app-level preferences file. It is
  // remembered per context so the pager below is not rebuilt on every recomposition.
  val mediaPreferences = acceptance?.mediaPreferences
    ?: remember(context) {
      context.applicationContext.getSharedPreferences("other_vehicle_home_cards", Context.MODE_PRIVATE)
    }
  // Keyed on the preferences object, so switching between acceptance and app preferences resets
  // the pager to the stored page. The page count is always 2: music and weather.
  val pagerState = remember(mediaPreferences) {
    // 按 show_weather 偏好决定起始页：开启时从天气页开始。
    PagerState(currentPage = if (mediaPreferences.getBoolean("show_weather", false)) 1 else 0) { 2 }
  }
  val haptic = LocalHapticFeedback.current
  val scope = rememberCoroutineScope()
  LaunchedEffect(pagerState, mediaPreferences, haptic) {
    // This uses settledPage, so the preference write and haptic happen only once a swipe comes to
    // rest. snapshotFlow emits the current value first, then only when the boolean changes.
    snapshotFlow { pagerState.settledPage == 1 }
      .collect { atWeather ->
        mediaPreferences.edit().putBoolean("show_weather", atWeather).apply()
        if (atWeather) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
      }
  }
  // Location, weather and clock data are requested only while the weather page is settled. The
  // music page requests nothing.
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
  val mediaModifier = otherVehicleAcceptanceBounds(
    modifier = modifier,
    acceptance = acceptance,
    elementId = "musicWeatherCard",
  )
  MaodouGlassCard(
    modifier = mediaModifier,
    shape = RoundedCornerShape(22.dp),
  ) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
      HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(0.dp),
        verticalAlignment = Alignment.Top,
        pageSize = PageSize.Fixed(maxWidth - 20.dp),
        pageSpacing = 0.dp,
      ) { page ->
        Box(modifier = Modifier.fillMaxSize()) {
          if (page == 0) {
            Column(modifier = Modifier.fillMaxSize()) {
              Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
              ) {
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
              // When the music view is expanded, playback is not drawn inside the card.
              if (!musicExpanded) {
                BoxWithConstraints(
                  modifier = Modifier
                    .fillMaxWidth()
                    .height((maxHeight * 0.3f).coerceAtLeast(122.dp))
                    .padding(top = 10.dp),
                  contentAlignment = Alignment.Center,
                ) {
                  musicPlayback()
                }
              }
            }
          } else {
            MediaCardWeatherPanel(
              snapshot = snapshot,
              speedUnit = speedUnit,
              cardInnerHeight = maxHeight,
            )
          }
        }
      }
      Row(
        modifier = Modifier
          .align(Alignment.TopEnd)
          .padding(end = 8.dp, top = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
      ) {
        // Each dot is 5dp plus 3dp padding on every side. It is clipped before clickable so the
        // touch feedback stays round.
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
      // The artwork is drawn last, covering the whole card at 30% opacity above the pager and
      // dots.
      if (shouldAutoplayOtherVehicleHomeAnimation(context)) {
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
