package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private val SearchMuted = MaodouColors.primaryText.copy(alpha = 0.50f)

@Composable
private fun AddressSearchMagnifier() {
    Canvas(modifier = Modifier.size(20.dp)) {
        // Coordinates are laid out on a 20-unit grid and scaled to the canvas.
        val scale = size.minDimension / 20f
        val ringCenter = Offset(8f * scale, 8f * scale)
        drawCircle(
            color = SearchMuted,
            radius = 6.2f * scale,
            center = ringCenter,
            style = Stroke(width = 1.7f * scale),
        )
        drawLine(
            color = SearchMuted,
            start = Offset(12.6f * scale, 12.6f * scale),
            end = Offset(18.1f * scale, 18.1f * scale),
            strokeWidth = 1.7f * scale,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun AddressFavoriteStar() {
    Canvas(modifier = Modifier.size(22.dp)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val outerRadius = size.minDimension / 2f
        // On the 22.dp canvas the outer radius is 11.dp and the inner radius about 4.95.dp. This
        // ratio sets how deep the notches between tips are.
        val innerRadius = outerRadius * 0.45f
        val star = Path()
        // Ten vertices alternate between the outer and inner radius, starting at the top.
        for (point in 0 until 10) {
            // Angles step by PI/5 (36°) from -PI/2, which points straight up because canvas y
            // grows downward. So even points are the five outer tips, 72° apart.
            val angle = (-PI / 2) + (point * PI / 5)
            val radius = if (point % 2 == 0) outerRadius else innerRadius
            val x = center.x + cos(angle).toFloat() * radius
            val y = center.y + sin(angle).toFloat() * radius
            if (point == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
        drawPath(path = star, color = MaodouColors.primaryText)
    }
}

@Composable
private fun AddressSearchLocation(
    state: AddressSearchUiState,
    onAction: (AddressSearchAction) -> Unit,
) {
    when (state.locationState) {
        // A null or blank city renders nothing here.
        AddressLocationState.AVAILABLE ->
            state.city?.takeIf { it.isNotBlank() }?.let { city ->
                MaodouText(
                    text = "当前搜索城市：$city",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = SearchMuted,
                    fontSize = 12.sp,
                )
            }
        AddressLocationState.LOCATING -> AddressSearchStatus("正在获取当前位置…")
        AddressLocationState.REQUESTING_PERMISSION -> AddressSearchStatus("定位用于显示当前位置和查询附近地点，正在请求权限…")
        AddressLocationState.NOT_REQUESTED -> AddressSearchStatus(
            message = "定位用于显示当前位置和查询附近地点",
            actionLabel = "启用定位",
            onAction = { onAction(AddressSearchAction.RequestLocationPermission) },
        )
        // A locationMessage from the state replaces the default text.
        AddressLocationState.PERMISSION_DENIED -> AddressSearchStatus(
            message = state.locationMessage ?: "未获得定位权限",
            actionLabel = "去授权",
            onAction = { onAction(AddressSearchAction.RequestLocationPermission) },
        )
        AddressLocationState.SERVICE_DISABLED -> AddressSearchStatus(
            message = state.locationMessage ?: "系统定位服务未开启",
            actionLabel = "去设置",
            onAction = { onAction(AddressSearchAction.RequestLocationPermission) },
        )
        // Only this state dispatches RetryLocation rather than a permission request.
        AddressLocationState.ERROR -> AddressSearchStatus(
            message = state.locationMessage ?: "定位失败",
            actionLabel = "重试",
            onAction = { onAction(AddressSearchAction.RetryLocation) },
        )
    }
}
