/*
 * Draws the app's logo and name and arranges them on a full-screen launch layout. AppLaunchScreen
 * reads the app label once, then passes it to AppBrandLogo as the image description and to
 * AppBrandName as the visible text. A resource-defined gap separates the two. Both pieces take an
 * overridable border or font size, and the launch screen sets these to a 1dp splash-coloured
 * border and 22sp.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke

import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

/**
 * Shows the app icon clipped to a rounded square, with a faint default border of 0.33dp in the
 * primary text colour at 10% alpha.
 */
@Composable
internal fun AppBrandLogo(
    appName: String,
    modifier: Modifier = Modifier,
    border: BorderStroke = BorderStroke(
        0.33.dp,
        MaodouColors.primaryText.copy(alpha = 0.10f)
    )
) {
    // The clip and the border share this one shape, so the outline follows the clipped corners
    // exactly.
    val logoShape = RoundedCornerShape(
        dimensionResource(id = R.dimen.app_brand_logo_corner_radius)
    )
    // Caller modifiers are applied first, and the resource size, clip and border follow them.
    Image(
        painter = painterResource(id = R.mipmap.app_icon),
        contentDescription = appName,
        modifier = modifier
            .size(dimensionResource(id = R.dimen.app_brand_logo_size))
            .clip(logoShape)
            .border(
                border = border,
                shape = logoShape
            ),
        contentScale = ContentScale.Fit
    )
}

@Composable
internal fun AppBrandName(
    appName: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 26.sp
) {
    // Line height scales with font size, so the default 26sp gives about 31sp and the launch
    // screen's 22sp gives about 26.2sp. Font padding is off so the text box fits those lines
    // tightly.
    MaodouText(
        text = appName,
        modifier = modifier,
        color = MaodouColors.primaryText,
        fontSize = fontSize,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        lineHeight = fontSize * 1.1923077f,
        style = TextStyle(
            fontFamily = MaodouFonts.text,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    )
}

@Composable
internal fun AppLaunchScreen() {
    val context = LocalContext.current
    // The label is loaded once and kept until the context changes, so recomposition does not query
    // the package manager again.
    val appName = remember(context) {
        context.applicationInfo.loadLabel(context.packageManager).toString()
    }
    val brandNameGap = dimensionResource(id = R.dimen.app_brand_name_gap)

    // BoxWithConstraints supplies the maxHeight used by the upward offset below.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.splash_background)),
        contentAlignment = Alignment.Center
    ) {
        // Lift the brand block above the vertical centre by a sixth of the available height
        Column(
            modifier = Modifier.offset(y = -(maxHeight / 6f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This border is thicker and uses the splash foreground colour, so the icon edge
            // stands out against the splash background.
            AppBrandLogo(
                appName = appName,
                border = BorderStroke(
                    1.dp,
                    colorResource(id = R.color.splash_foreground).copy(alpha = 0.2f)
                )
            )
            Spacer(modifier = Modifier.height(brandNameGap))
            AppBrandName(
                appName = appName,
                fontSize = 22.sp
            )
        }
    }
}
