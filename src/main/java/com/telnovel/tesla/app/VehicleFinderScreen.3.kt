package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.record
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.parity.IosSheetActionButton

private fun readContentTop(state: MutableState<Float>): Float = state.value

private fun writeContentTop(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readControlsTop(state: MutableState<Float?>): Float? = state.value

private fun readSnapshot(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

private fun readContentOffsetOnScreen(state: MutableState<Offset>): Offset = state.value

private fun writeContentOffsetOnScreen(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

// Tracks the content's top edge in root space and its offset on screen.
private fun onContentPositioned(
    contentTop: MutableState<Float>,
    contentOffsetOnScreen: MutableState<Offset>,
    coordinates: LayoutCoordinates,
) {
    // Root space is measured inside the window, while the screen offset also includes where the
    // window sits. Both are rewritten on every positioning pass.
    writeContentTop(contentTop, coordinates.positionInRoot().y)
    writeContentOffsetOnScreen(contentOffsetOnScreen, coordinates.positionOnScreen())
}

// Records the stored snapshot into the layer, stretched over the whole canvas.
private fun DrawScope.recordSnapshot(snapshot: MutableState<ImageBitmap?>, layer: GraphicsLayer) {
    val bitmap = readSnapshot(snapshot)
    // With no stored snapshot nothing is recorded into the layer on this pass.
    if (bitmap != null) {
        record(layer) {
            drawImage(
                image = bitmap,
                dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            )
        }
    }
}

private fun storeSnapshot(snapshot: MutableState<ImageBitmap?>, bitmap: Bitmap) {
    snapshot.value = bitmap.asImageBitmap()
}

private fun requestPhoneLocation(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.RequestPhoneLocation)
}

private fun wakeOnMapRetry(onAction: (VehicleFinderAction) -> Unit) {
    // Retry sends the same action as a first wake.
    onAction(VehicleFinderAction.WakeOnMap)
}

private fun wakeOnMap(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.WakeOnMap)
}

private fun openMembership(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.OpenMembership)
}

private fun refreshAccountOnMap(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.RefreshAccountOnMap)
}

// Tracks the top edge of the map controls in root space.
private fun onControlsPositioned(controlsTop: MutableState<Float?>, coordinates: LayoutCoordinates) {
    // This stays null until the controls have been laid out once.
    controlsTop.value = coordinates.positionInRoot().y
}

private fun honkOnMap(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.HonkOnMap)
}

private fun flashOnMap(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.FlashOnMap)
}

private fun startNavigation(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.StartNavigation)
}

private fun dismissNavigation(
    onAction: (VehicleFinderAction) -> Unit,
    offer: VehicleFinderNavigationOffer,
) {
    onAction(VehicleFinderAction.DismissNavigation(offer.id))
}

@Composable
private fun ColumnScope.VehicleFinderSheetContent(
    offer: VehicleFinderNavigationOffer,
    onCancel: () -> Unit,
    onAction: (VehicleFinderAction) -> Unit,
) {
    // Options that are not available are only left unhighlighted. They can still be clicked.
    offer.options.forEach { option ->
        IosSheetActionButton(
            title = option.displayName,
            highlight = option.available,
            onClick = {
                onAction(VehicleFinderAction.OpenExternalNavigation(option.id, offer.id))
            },
        )
    }
    // Cancel always comes last. With no options it is the only button.
    IosSheetActionButton(title = "取消", onClick = onCancel)
}

@Composable
fun FinderTopBar(onBack: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(56.dp)
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MaodouBackButton(onClick = onBack)
    }
}
