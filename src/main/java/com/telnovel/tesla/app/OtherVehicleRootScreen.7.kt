package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Content of the vehicle home stage: page 1 shows the vehicle card beside the map and clock,
// page 2 shows only the full-size scene, any other page shows the music layout.
@Composable
internal fun BoxWithConstraintsScope.OtherVehicleHomeStage(
    page: Int,
    paging: OtherVehicleHomePaging,
    cockpitEnabled: Boolean,
    acceptance: OtherVehicleRootAcceptance?,
    model: OtherVehicleModel?,
    modelLoading: Boolean,
    modelKey: String?,
    scope: CoroutineScope,
    repository: VehicleBrandRepository,
    onMapClick: (TextRegion) -> Unit,
    onSceneClick: (VehicleModelRegion) -> Unit,
    state: AppUiState,
    seriesName: String?,
    onMapRetry: (String) -> Unit,
    catalogState: State<VehicleBrandCatalogState>,
    toggledAnchors: MutableState<Map<String, Rect>>,
    stackSize: MutableState<IntSize>,
    anchorOffset: MutableState<IntOffset>,
) {
    // Page 1 gets a wider stage. Example: maxWidth 1000 dp gives 620 dp on page 1 and 530 dp
    // elsewhere.
    val stageWidth = maxWidth * (if (page == 1) 0.62f else 0.53f)
    val slotWidth = maxWidth

    Box(
        modifier = Modifier.fillMaxSize().graphicsLayer {
            clip = true
            shape = RectangleShape
            // The whole stage slides by paging.offset. The clip keeps slid content from drawing
            // outside the stage.
            translationX = paging.offset
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // With cockpit on, or on page 2, no cards are drawn; only the scene.
        if (!cockpitEnabled) {
            if (page == 1) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MaodouGlassCard(
                        modifier = Modifier.width(stageWidth).fillMaxHeight(),
                        shape = RoundedCornerShape(24.dp),
                    ) {}
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        OtherVehicleMapCard(
                            state = state,
                            onMapClick = onMapClick,
                            onMapRetry = onMapRetry,
                            modifier = Modifier.fillMaxWidth()
                                .height(maxHeight * 0.58f - 6.dp),
                        )
                        OtherVehicleClockCard(
                            theme = state.themeData,
                            modifier = Modifier.fillMaxWidth().weight(1f),
                        )
                    }
                }
            } else if (page != 2) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.width(stageWidth).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        MaodouGlassCard(
                            modifier = Modifier.fillMaxWidth().height(maxHeight * 0.63f),
                            shape = RoundedCornerShape(24.dp),
                        ) {}
                        OtherVehicleMusicCard(
                            state = state,
                            modifier = Modifier.fillMaxWidth().weight(1f),
                        )
                    }
                    OtherVehicleMapCard(
                        state = state,
                        onMapClick = onMapClick,
                        onMapRetry = onMapRetry,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }

        // With cockpit on, or on page 2, the scene fills the whole slot with no rounded clip.
        val completeCockpit = cockpitEnabled || page == 2
        val sceneWidth = if (completeCockpit) slotWidth else stageWidth
        val sceneHeight = when {
            completeCockpit -> maxHeight
            page == 1 -> maxHeight
            else -> maxHeight * 0.63f
        }
        val stageModifier = Modifier.width(sceneWidth).height(sceneHeight)
            .then(if (completeCockpit) Modifier else Modifier.clip(RoundedCornerShape(24.dp)))
            .otherVehicleAcceptanceBounds(acceptance, "vehicleStage")
        val modelError = catalogState.value.modelError
        // Loading wins over an error. The failure text appears only once a model key exists.
        val emptyMessage = when {
            model == null && modelLoading -> "正在加载 3D 模型…"
            model == null && modelKey != null && modelError != null -> "加载失败，点击重试"
            else -> null
        }
        // No retry is offered while a load is running, even if an earlier error is still recorded.
        val onReload: (() -> Unit)? =
            if (model == null && modelKey != null && catalogState.value.modelError != null && !modelLoading) {
                remember<() -> Unit>(scope, repository) { { scope.launch { repository.retryModel() } } }
            } else null
        // A click on the stage is reported through onMapClick as TextRegion.RETRY.
        val onStageClick = remember<() -> Unit>(onMapClick) { { onMapClick(TextRegion.RETRY) } }
        val onRenderStatus = remember<(OtherVehicleRenderStatus) -> Unit>(acceptance) {
            { status -> acceptance?.reportRenderStatus(status) }
        }
        // Has no keys, so it keeps the first toggledAnchors state. A later rect for the same key
        // replaces the earlier one.
        val onAnchor = remember<(String, Rect) -> Unit> {
            { key, rect -> toggledAnchors.value = toggledAnchors.value + (key to rect) }
        }
        OtherVehicleHomeScene(
            model,
            stageModifier,
            onStageClick,
            page == 2,
            cockpitEnabled,
            onSceneClick,
            acceptance?.paint,
            acceptance?.plates,
            acceptance?.models,
            onRenderStatus,
            !paging.paging,
            emptyMessage,
            model == null && modelLoading,
            onReload,
            onAnchor,
        )

        // Welcome strip along the bottom of the stage, raised 16 dp, page 1 only.
        if (page == 1 && !cockpitEnabled) {
            OtherVehicleCockpitWelcome(
                theme = state.themeData,
                seriesName = model?.seriesDisplayName ?: seriesName,
                speedUnit = state.settings.speedUnit,
                modifier = Modifier.width(stageWidth).height(48.dp)
                    .align(Alignment.BottomStart)
                    .padding(start = 20.dp, end = 20.dp)
                    .offset(y = (-16).dp),
            )
        }
    }

    // Drawn outside the translated Box and after it, so the outgoing snapshot sits on top and does
    // not move with paging.offset.
    paging.outgoing?.let { outgoing ->
        Image(
            bitmap = outgoing,
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.layout { measurable, constraints ->
                val size = stackSize.value
                val compensationOffset = when {
                    // Shifts by half of the width the scale removes, so the shrunken bitmap stays
                    // centred. Example: a width of 1000 px and outgoingScale 0.2 give (1000 - 800)
                    // * 0.5 = 100 px. Until stackSize has a positive width, anchorOffset.x is used
                    // instead.
                    size.width > 0 -> (size.width - size.width * (1f - paging.outgoingScale)) * 0.5f
                    else -> anchorOffset.value.x.toFloat()
                }
                val placeable = measurable.measure(constraints)
                layout(placeable.width, placeable.height) {
                    placeable.placeRelative(compensationOffset.roundToInt(), 0)
                }
            },
        )
    }

    // Three page dots left of the start edge. Only the index equal to indicatorStyle is bright;
    // any value outside 0..2 leaves all three dim.
    if (!cockpitEnabled) {
        Column(
            modifier = Modifier.align(Alignment.CenterStart).offset(x = (-15).dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            for (i in 0 until 3) {
                Box(
                    modifier = Modifier.size(7.dp).background(
                        MaodouColors.primaryText.copy(alpha = if (i == paging.indicatorStyle) 0.95f else 0.09f),
                        RoundedCornerShape(3.dp)
                    )
                )
            }
        }
    }
}
