package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import kotlin.math.abs

private val DetailTextStyle = TextStyle(fontFamily = MaodouFonts.text, letterSpacing = 0.sp, lineHeight = 20.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))

// Smooth curve through the points; inner tangents are the harmonic mean of the neighbouring slopes.
private fun detailPowerPath(points: List<Offset>): Path = Path().apply {
    val first = points.firstOrNull() ?: return@apply
    moveTo(first.x, first.y)
    // With fewer than 3 points there is no inner tangent to compute, so straight segments are
    // drawn. An empty list gives an empty path.
    if (points.size < 3) {
        points.drop(1).forEach { lineTo(it.x, it.y) }
        return@apply
    }
    val slopes = mutableListOf<Float>()
    var previous = points.first()
    points.drop(1).forEach { current ->
        val dx = current.x - previous.x
        // Points with (almost) equal x would divide by zero, so that step counts as flat.
        slopes += if (abs(dx) <= 0.001f) 0f else (current.y - previous.y) / dx
        previous = current
    }
    val tangents = FloatArray(points.size)
    // The end points have one neighbour each, so they take that single segment's slope.
    tangents[0] = slopes.first()
    tangents[points.lastIndex] = slopes.last()
    for (index in 1 until points.lastIndex) {
        val before = slopes[index - 1]
        val after = slopes[index]
        // A flat segment or a change of slope direction gets a zero tangent, so the curve never
        // overshoots past a neighbouring point. Otherwise the harmonic mean is used: slopes 1 and
        // 3 give 2·1·3/(1+3) = 1.5.
        tangents[index] = if (before * after <= 0f) 0f else (2f * before * after / (before + after))
    }
    var index = 0
    points.zipWithNext().forEach { (current, next) ->
        val dx = next.x - current.x
        // Control points at one third of dx turn each tangent into Bézier form, which keeps the
        // curve matching the tangent at both ends of the segment.
        val c1x = current.x + dx / 3f
        val c2x = next.x - dx / 3f
        val c1y = current.y + tangents[index] * dx / 3f
        val c2y = next.y - tangents[index + 1] * dx / 3f
        cubicTo(c1x, c1y, c2x, c2y, next.x, next.y)
        index += 1
    }
}

@Composable private fun DetailLocation(location: String) {
    val address = if (location.isNotBlank()) trimAdministrativePrefix(location) else "地址信息不足"
    // Merged so screen readers announce one label. The icon's description is null to avoid reading
    // it twice.
    Row(
        detailGlass(Modifier.fillMaxWidth()).semantics(mergeDescendants = true) { contentDescription = "充电地点 $address" }.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.charging_detail_location),
            contentDescription = null, Modifier.width(24.dp).height(30.dp), MaodouColors.primaryText
        )
        MaodouText(
            address, Modifier.weight(1f), MaodouColors.primaryText, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis, maxLines = 2, style = DetailTextStyle
        )
    }
}

@Composable private fun DetailPricingEditor(
    field: DetailPricingField,
    session: ChargingEvent,
    saveState: ChargingPriceSaveState,
    saveError: String?,
    onDismiss: () -> Unit,
    onSave: (Double, Double) -> Unit
) {
    val haptics = LocalHapticFeedback.current
    // Keyed on event and field, so opening another session or field starts fresh input, while the
    // typed value survives recreation.
    val priceInput = rememberSaveable(session.eventId, field) { initialPricingInputState(field, session) }
    val inputError = rememberSaveable(session.eventId, field) { newPricingInputErrorState() }
    val isSaving = saveState == ChargingPriceSaveState.SAVING
    val isUnitPrice = field == DetailPricingField.UNIT_PRICE
    val title = if (isUnitPrice) "编辑电价" else "编辑总费用"
    val currencyUnit = detailCurrencyUnit(session.currency)
    val energyUnit = if (isUnitPrice) "$currencyUnit/千瓦时" else currencyUnit
    val priceLabel = if (isUnitPrice) "电价（$energyUnit）" else "总费用（$energyUnit）"
    IosAlertDialog(
        { dismissPricingEditor(isSaving, onDismiss) },
        { DetailPricingConfirmButton(isSaving, haptics, priceInput, field, inputError, onSave) },
        Modifier,
        { DetailPricingCancelButton(haptics, onDismiss, isSaving) },
        { DetailPricingTitle(title) },
        { DetailPricingText(isUnitPrice, priceLabel, isSaving, priceInput, inputError, saveError, saveState, energyUnit) },
        4.dp
    )
}
