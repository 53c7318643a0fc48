package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.auth.TeslaCapabilityDecision
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.parity.IosActionSheet
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun VehicleFinderContent(
    state: VehicleFinderUiState,
    vehicleName: String = "车辆位置",
    mapKey: String = "",
    locationCapability: TeslaCapabilityDecision,
    executionState: VehicleControlExecutionState,
    onBack: () -> Unit,
    onAction: (VehicleFinderAction) -> Unit,
    phoneHeading: Double? = null,
    phoneLocationNotice: String? = null,
) {
    val navigationOffer = state.navigationOffer
    // Subtracted from phoneScreenX so the distance is relative to this root. For example, root at
    // 40 and card centre at 220 gives 180.
    var rootWindowX by remember { mutableStateOf(0f) }
    // Window X of the action card's horizontal centre, set when the card is laid out; stays null
    // until then, which makes the distance passed to the surface null.
    var phoneScreenX by remember { mutableStateOf<Float?>(null) }
    val vehicleCoordinate = state.coordinate?.takeIf(MapCoordinate::isValid)
    val phoneCoordinate = state.phoneLocation?.coordinate?.takeIf(MapCoordinate::isValid)
    // Prefers the vehicle and falls back to the phone; only used as a snapshot reset key, while
    // hasCoordinate reflects the vehicle alone.
    val relativeCoordinate = vehicleCoordinate ?: phoneCoordinate
    val capabilityGranted = locationCapability is TeslaCapabilityDecision.Granted
    // Captured map snapshot; reset whenever capability, map or location availability changes.
    var finderBitmap by remember(capabilityGranted, mapKey, relativeCoordinate != null) { mutableStateOf<Bitmap?>(null) }
    // Holds the root's width in x and height in y, not a position; both the surface and the action
    // card receive it as offset.
    var layoutSize by remember {
        mutableStateOf(Offset.Zero)
    }
    val graphicsLayer = rememberGraphicsLayer()
    // Null until a snapshot exists, so children get no layer before the first capture or after a
    // reset.
    val finderLayer = finderBitmap?.let { graphicsLayer }

    Box(Modifier.fillMaxSize().background(MaodouColors.primaryBackground).onGloballyPositioned {
        rootWindowX = it.positionInWindow().x
        layoutSize = Offset(it.size.width.toFloat(), it.size.height.toFloat())
    }) {
        // Re-records the layer from the current bitmap on every draw, so the layer passed to
        // children always holds the latest snapshot.
        Canvas(Modifier.fillMaxSize()) {
            finderBitmap?.let { bitmap ->
                graphicsLayer.record { drawImage(bitmap.asImageBitmap()) }
                drawLayer(graphicsLayer)
            }
        }
        FinderDirectionSurface(
            state = state,
            vehicleName = vehicleName,
            phoneHeading = phoneHeading,
            phoneNotice = phoneLocationNotice,
            hasCoordinate = vehicleCoordinate != null,
            mapKey = mapKey,
            hasNavigation = navigationOffer != null,
            onBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { bitmap ->
                finderBitmap = bitmap.asShared()
            } else null,
            layer = finderLayer,
            offset = layoutSize,
            distance = phoneScreenX?.let { it - rootWindowX },
            modifier = Modifier.fillMaxSize(),
            onRefresh = { onAction(VehicleFinderAction.Refresh) },
            onAction = { onAction(VehicleFinderAction.SwitchMap) },
        )
        FinderTopBar(onBack)
        // Guard cards are drawn after the surface and top bar so they sit above them; Granted
        // shows no card.
        when (locationCapability) {
            is TeslaCapabilityDecision.OpenAuthorization -> FinderGuardCard(
                "需要车辆位置授权",
                "需要 Tesla 车辆数据、车辆位置和车控权限。",
                "授权并刷新车辆",
                Modifier.align(Alignment.Center).padding(horizontal = 28.dp),
            ) { onAction(VehicleFinderAction.ConfirmAuthorization) }

            is TeslaCapabilityDecision.OpenMembership -> FinderGuardCard(
                "会员权益不可用",
                "完成会员开通或续费后可继续使用寻车。",
                "查看会员",
                Modifier.align(Alignment.Center).padding(horizontal = 28.dp),
            ) { onAction(VehicleFinderAction.OpenMembership) }

            is TeslaCapabilityDecision.WaitForConfiguration -> FinderGuardCard(
                "账号正在配置",
                "Tesla 账号配置完成后可刷新车辆位置。",
                "重新检查",
                Modifier.align(Alignment.Center).padding(horizontal = 28.dp),
            ) { onAction(VehicleFinderAction.Refresh) }

            TeslaCapabilityDecision.Granted -> Unit
        }
        // Drawn last so it stays above any guard card.
        FinderActionCard(
            layer = finderLayer,
            offset = layoutSize,
            executionState = executionState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 32.dp, vertical = 16.dp)
                .onGloballyPositioned { phoneScreenX = it.positionInWindow().x + it.size.width / 2f },
            onA = { onAction(VehicleFinderAction.RequestNavigationOptions) },
            onB = { onAction(VehicleFinderAction.StartHorn) },
            onC = { onAction(VehicleFinderAction.StartFlash) },
        )
    }
    // The sheet is shown only while an offer exists; dismiss is remembered per offer and onAction
    // so recompositions reuse the same lambda.
    navigationOffer?.let { offer ->
        val dismiss = remember(offer, onAction) {
            { onAction(VehicleFinderAction.DismissNavigationOptions) }
        }
        // A stale offer changes the title.
        IosActionSheet(
            if (offer.stale) "导航至上次车辆位置" else "选择导航地图",
            dismiss,
            content = {
                Text("车辆位置因手机定位失败已缓存。", Modifier.fillMaxWidth().padding(horizontal = 24.dp), color = MaodouColors.secondaryText, fontSize = 13.sp)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.LocationOn, null, Modifier.size(28.dp), tint = MaodouColors.blueAccent)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Tesla", color = MaodouColors.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(offer.vehicleName, color = MaodouColors.secondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The primary button opens appleMapsUrl; the text button below opens amapUrl.
                    Box(
                        Modifier.height(36.dp).clip(CircleShape).background(MaodouColors.blueAccent)
                            .clickable { onAction(VehicleFinderAction.NavigateWith(offer.appleMapsUrl)) }
                            .padding(horizontal = 18.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("导航", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
                TextButton({ onAction(VehicleFinderAction.NavigateWith(offer.amapUrl)) }, Modifier.fillMaxWidth()) {
                    Text("其他地图", color = MaodouColors.secondaryText, fontSize = 13.sp)
                }
            },
        )
    }
}
