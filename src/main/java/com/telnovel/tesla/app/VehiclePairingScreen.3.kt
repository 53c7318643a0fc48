package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouDimensions

/**
 * Low-alpha white outline keeps the screenshot's edge visible against a dark background.
 */
private val PairingBorder = Color.White.copy(alpha = 0.10f)
private val PairingSecondary = MaodouColors.secondaryText

@Composable
private fun LazyItemScope.vehiclePairingStepTwo(selectedLanguageTag: String, initialCardIndex: Int) {
    PairingStep(title = "2. 把「 卡片钥匙 」放读卡区", spacing = 8) {
        // Keyed on the language tag so the pager is recreated when the language changes.
        key(selectedLanguageTag) { PairingPlacementPager(initialCardIndex) }
        MaodouText(
            text = "焕新版放第一张位置，老款放第二张位置",
            color = PairingSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun LazyItemScope.vehiclePairingStepThree(selectedLanguageTag: String) {
    PairingStep(title = "3. 在「车机」上点击确认，等待连接成功", spacing = 16) {
        // Any tag that usesEnglishVehicleGuideAsset rejects falls back to the Chinese screenshot,
        // so an unmatched language still shows a guide image.
        val imageRes = if (usesEnglishVehicleGuideAsset(selectedLanguageTag)) {
            R.drawable.vehicle_pairing_confirm_en
        } else {
            R.drawable.vehicle_pairing_confirm_zh
        }
        // Height is width / 1.515 (a 303dp-wide column gives a 200dp image), and Crop trims
        // whatever overflows that box. Clipping comes before the border so both use the same 16dp
        // corners.
        Image(
            painter = painterResource(imageRes),
            contentDescription = "车机确认手机钥匙配对示例",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.515f)
                .clip(RoundedCornerShape(16.dp))
                .border(0.5.dp, PairingBorder, RoundedCornerShape(16.dp)),
        )
    }
}

@Composable
internal fun PairingTopBar(onBack: () -> Unit) {
    // Title is centered in the whole bar, not in the space after the back button, so it stays
    // centered whatever the button's width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = MaodouDimensions.pageHorizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        MaodouBackButton(
            modifier = Modifier.align(Alignment.CenterStart),
            onClick = onBack,
        )
        MaodouText(
            text = "车机授权",
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Spacing is in dp and is applied between the title and each child of content, not above the
 * title.
 */
@Composable
private fun PairingStep(
    title: String,
    spacing: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.dp),
    ) {
        MaodouText(
            text = title,
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 24.sp,
        )
        content()
    }
}
