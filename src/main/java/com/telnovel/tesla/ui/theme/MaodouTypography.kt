/*
 * Puts the app's text font family on Compose text styles: one 14 sp body style, and Material 3's
 * default type scale with each of its fifteen styles copied into that family.
 */
package com.telnovel.tesla.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

object MaodouTypography {
    val Body14 = TextStyle(fontFamily = MaodouFonts.text, fontSize = 14.sp)
}

/**
 * copy changes only the font family, so the size, weight, line height and spacing of each Material
 * default stay as they are.
 */
private fun TextStyle.withMaodouText() = copy(fontFamily = MaodouFonts.text)

/** Material's default scale, set in the app's text family. */
internal val maodouTypography: Typography = Typography().run {
    Typography(
        displayLarge.withMaodouText(), displayMedium.withMaodouText(), displaySmall.withMaodouText(),
        headlineLarge.withMaodouText(), headlineMedium.withMaodouText(), headlineSmall.withMaodouText(),
        titleLarge.withMaodouText(), titleMedium.withMaodouText(), titleSmall.withMaodouText(),
        bodyLarge.withMaodouText(), bodyMedium.withMaodouText(), bodySmall.withMaodouText(),
        labelLarge.withMaodouText(), labelMedium.withMaodouText(), labelSmall.withMaodouText()
    )
}
