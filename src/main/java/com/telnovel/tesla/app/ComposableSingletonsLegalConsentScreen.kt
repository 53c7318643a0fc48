package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.telnovel.tesla.R

/**
 * Each lambda is created once and kept here, so every caller gets the same instance and Compose
 * can skip recomposition for an unchanged parameter.
 */
internal object ComposableSingletonsLegalConsentScreen {
    val backgroundImage: @Composable BoxScope.() -> Unit = @Composable {
        // Null description marks the image as decorative for accessibility. Crop covers the whole
        // box and trims overflow, keeping the aspect ratio.
        Image(
            painter = painterResource(R.drawable.page_background01),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }

    val homeBackground: @Composable BoxScope.() -> Unit = @Composable {
        LegalConsentHomeBackground()
    }

    // Feature screen with no-op callbacks and default values for the rest.
    val featureScreenPreview: @Composable () -> Unit = @Composable {
        LegalConsentFeatureScreen(
            useCompactLayout = false,
            useCompactHeightLayout = false,
            onAgree = {},
            onDisagree = {},
            onOpenTerms = {},
            onOpenPrivacy = {},
        )
    }
}
