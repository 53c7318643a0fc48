package com.telnovel.tesla.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.ui.theme.MaodouFonts

/**
 * "tnum" gives tabular digits so changing numbers keep their width.
 */
private val homeCardTextStyle =
    TextStyle(
        fontFamily = MaodouFonts.text,
        fontFeatureSettings = "tnum",
        letterSpacing = 0.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

/**
 * Subscribes to [requirements] while the lifecycle is resumed. Nothing is subscribed when the set is
 * empty or when [dashboardCollectionAcceptance] or [otherVehicleRootAcceptance] is non-null.
 */
@Composable
private fun OtherVehicleCardDataEffect(requirements: Set<ThemeDataRequirement>) {
    // Returning here also drops an earlier effect from composition, which disposes it and
    // unsubscribes.
    if (requirements.isEmpty() || dashboardCollectionAcceptance() != null || otherVehicleRootAcceptance() != null) {
        return
    }
    // Keyed on requirements, so a changed set disposes the old subscription before subscribing to
    // the new one.
    LifecycleResumeEffect(requirements) {
        val subscription = DashboardThemeDataSubscriptions.coordinator.subscribe(requirements)
        // Unsubscribes on pause as well as on dispose, so the data is only subscribed while
        // resumed; each resume subscribes again.
        onPauseOrDispose { subscription.unsubscribe() }
    }
}

@Composable
fun OtherVehicleHomeLocationEffect(active: Boolean) {
    // An inactive card passes an empty set, which takes the early return and subscribes to
    // nothing.
    OtherVehicleCardDataEffect(
        if (active) setOf(ThemeDataRequirement.SPEED, ThemeDataRequirement.LOCATION) else emptySet(),
    )
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun OtherVehicleFixPark(
    car: TeslaCar,
    refresh: OtherVehicleRefreshMode,
    modifier: Modifier = Modifier,
) {
    Panel(highlighted = true, modifier = modifier) {
        Text("修复 Park", modifier = Modifier.semantics { heading() }, style = homeCardTextStyle,
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
        Text("开始后等待车辆完成并息屏；过程中不要操作车辆，也不要手动发送命令。",
            modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        // Disabled only while RUNNING, so this card cannot start a second repair during one in
        // progress.
        Button(onClick = { TeslaHttp.startParkRepairIfNeeded(car.vin, refresh) }, enabled = TeslaHttp.parkRepairPhase.value != ParkRepairPhase.RUNNING,
            modifier = Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .height(54.dp)
                .semantics { verticalLocaleListHint = true },
            shapes = ButtonDefaults.shapes(shape = M3_COMPONENT_SHAPE, pressedShape = M3_COMPONENT_SHAPE)) {
            Text(
                when (TeslaHttp.parkRepairPhase.value) {
                    ParkRepairPhase.RUNNING -> "正在修复"
                    ParkRepairPhase.FINISHED -> "再次开始"
                    ParkRepairPhase.ERROR -> "重新开始"
                    else -> "开始"
                },
            )
        }
    }
}
