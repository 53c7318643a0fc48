package com.telnovel.tesla.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.R
import com.telnovel.tesla.ui.theme.MaodouColors

// Composable lambdas hoisted out of DashboardRunScreen.kt.
internal object `ComposableSingletons$DashboardRunScreenKt` {
    /**
     * A null contentDescription keeps this icon out of accessibility. The tint recolours the
     * drawable with the navigation back-icon colour.
     */
    internal val `lambda$_693354293`: @Composable BoxScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.theme_camera_filters),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            colorFilter = ColorFilter.tint(MaodouColors.navigationBackIcon),
        )
    }

    /**
     * Runs inside AnimatedVisibility. Fit scales the maneuver drawable into 84dp without cropping.
     */
    internal val `lambda$_1742525977`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.navigation_maneuver_straight),
            contentDescription = null,
            modifier = Modifier.size(84.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
