package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

private val PairingSecondary = MaodouColors.secondaryText

@Composable
private fun PairingVehiclePanel(vin: String?, presentation: VehiclePairingPrimaryPresentation, onPrimary: () -> Unit) {
    // A null, empty or whitespace-only VIN shows the placeholder prompt instead.
    val vehicleText = vin?.takeIf { it.isNotBlank() } ?: "请先选择车辆"
    // Uses the same blank test as vehicleText, so the secondary colour always goes with the
    // placeholder and never with a real VIN.
    val hasVehicle = vin?.isNotBlank() == true
    Row(Modifier.fillMaxWidth().height(62.dp).maodouGlassCard(RoundedCornerShape(16.dp)).padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Long VINs stay on one line with an ellipsis; the weight leaves the button its full
        // width.
        MaodouText(vehicleText, Modifier.weight(1f), if (hasVehicle) MaodouColors.primaryText else PairingSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = MaodouFonts.numeric, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaodouFonts.numericStyle)
        Spacer(Modifier.width(8.dp))
        // When presentation is disabled the button is drawn at half alpha and the click is turned
        // off, so onPrimary never fires from a disabled state.
        Box(
            Modifier.height(48.dp).clip(RoundedCornerShape(12.dp)).background(MaodouColors.primaryText.copy(alpha = if (presentation.enabled) 1f else .5f)).clickable(enabled = presentation.enabled, onClick = onPrimary).padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            MaodouText(presentation.title, color = MaodouColors.memberCardText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}
