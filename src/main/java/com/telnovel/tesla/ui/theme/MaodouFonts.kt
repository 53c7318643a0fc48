/*
 * Defines the app's font families from bundled resources: a six-weight family for body text and a
 * single bold rounded face for numbers. numericStyle pairs that face with tabular figures.
 * numericTypeface loads the same file as an android.graphics.Typeface for code that needs a
 * platform typeface.
 */
package com.telnovel.tesla.ui.theme

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.res.ResourcesCompat
import com.telnovel.tesla.R

object MaodouFonts {
    val text: FontFamily = FontFamily(
        Font(R.font.inter_light, FontWeight.Light),
        Font(R.font.inter_regular, FontWeight.Normal),
        Font(R.font.inter_medium, FontWeight.Medium),
        Font(R.font.inter_semibold, FontWeight.SemiBold),
        Font(R.font.inter_bold, FontWeight.Bold),
        Font(R.font.inter_extrabold, FontWeight.ExtraBold),
    )

    /**
     * Holds one bold face only. numericStyle turns off synthesis, so no faux weight or slant is
     * drawn on it.
     */
    val numeric: FontFamily = FontFamily(
        Font(R.font.sf_pro_rounded_bold, FontWeight.Bold),
    )

    /**
     * The tnum feature asks for tabular figures, so every digit takes the same width and a
     * changing value does not shift the text around it.
     */
    val numericStyle: TextStyle = TextStyle(
        fontFamily = numeric,
        fontFeatureSettings = "tnum",
        fontSynthesis = FontSynthesis.None,
    )

    fun numericTypeface(context: Context): Typeface {
        // If getFont returns null, requireNotNull throws IllegalArgumentException instead of
        // returning a null Typeface.
        return requireNotNull(
            ResourcesCompat.getFont(context, R.font.sf_pro_rounded_bold),
        )
    }
}
