package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard

@Composable
private fun MembershipPurchaseThemePreview(
    themePreview: (@Composable () -> Unit)?,
    themes: List<MembershipThemeAssets>,
    isLightMode: Boolean,
    speedUnitPreference: SpeedUnitPreference,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The 32dp matches the 16dp horizontal padding on each side of the external preview. The
        // 1dp floor keeps the width positive when maxWidth is under 32dp. For example, a maxWidth
        // of 392dp gives a width of 360dp and a height of 202.5dp.
        val previewWidth = (maxWidth - 32.dp).coerceAtLeast(1.dp)
        // 预览区域按 16:9 比例计算高度
        val previewHeight = previewWidth * 0.5625f
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight),
            contentAlignment = Alignment.Center,
        ) {
            // 支持两种预览来源：外部传入的预览内容，或购买页自己的静态多主题轮播。
            if (themePreview != null) {
                // The padding leaves the external preview exactly previewWidth wide, so its area
                // keeps the 16:9 ratio.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                ) {
                    themePreview()
                }
            } else {
                MembershipThemeCarousel(
                    themes = themes,
                    isLightMode = isLightMode,
                    speedUnitPreference = speedUnitPreference,
                )
            }
        }
    }
}

@Composable
private fun MembershipPurchaseSlogan(modifier: Modifier = Modifier) {
    MaodouText(
        text = "解锁全部主题\n持续解锁新主题",
        modifier = modifier.fillMaxWidth(),
        color = Color.White,
        fontSize = 23.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 31.sp,
    )
}

@Composable
private fun MembershipPurchaseAvailabilityNotice(
    message: String,
    modifier: Modifier = Modifier,
) {
    // The card comes before the padding, so the 14/12dp inset falls inside the glass background
    // instead of outside it.
    MaodouText(
        text = message,
        modifier = modifier
            .fillMaxWidth()
            .maodouGlassCard(shape = RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        color = Color.White.copy(alpha = 0.72f),
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
