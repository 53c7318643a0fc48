/*
 * Custom thumb and track composables whose signatures match a Material 3 Slider's slots for the
 * home charging limit control. They need the experimental opt-in because they take SliderState.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeChargingLimitThumb(state: SliderState) {
    // The shadow comes before the background, so the 2dp elevation is cast and clipped to the
    // circle before the white fill is drawn. The result is a 28dp white disc.
    Box(
        modifier =
            Modifier
                .size(28.dp)
                .shadow(elevation = 2.dp, shape = CircleShape)
                .background(Color.White, CircleShape),
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeChargingLimitTrack(state: SliderState) {
    // Fills the available width at 6dp tall and sets no colour of its own.
    Spacer(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(6.dp),
    )
}
