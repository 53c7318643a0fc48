/*
 * Supplies composable pieces for the legal consent screen: a decorative full-size background
 * image, a home background wrapper and a preview of the feature screen.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.telnovel.tesla.R

@Composable
internal fun BoxScope.LegalConsentBackgroundImage() {
    // Crop scales the drawable to cover the whole box while keeping its aspect ratio, clipping any
    // overflow; the null description lets accessibility services skip it as decorative.
    Image(
        painter = painterResource(R.drawable.page_background01),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}

@Composable
internal fun BoxScope.LegalConsentHomeBackgroundContent() {
    LegalConsentHomeBackground()
}

// Feature screen with no-op callbacks and default values for the rest.
@Composable
internal fun LegalConsentFeatureScreenPreview() {
    LegalConsentFeatureScreen(
        secondAttempt = false,
        saveError = false,
        onAccept = {},
        onDecline = {},
        onOpenTerms = {},
        onOpenPrivacy = {},
    )
}
