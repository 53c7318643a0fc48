package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import com.baidu.mapapi.map.BitmapDescriptor
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.MapCoordinate

// Readers and writers for the remembered state of BaiduMapSurface.

private fun readOptionalFlag(state: State<Boolean?>): Boolean? = state.value

private fun setViewState(target: MutableState<BaiduMapSurfaceView?>, mapView: BaiduMapSurfaceView? ) { target.value = mapView }

private fun setBitmapState(target: MutableState<ImageBitmap?>, bitmap: ImageBitmap? ) { target.value = bitmap }

/**
 * Returns the provider, not a coordinate, so the position is taken when the caller invokes it
 * rather than when this state is read.
 */
internal fun readCoordinateProvider(state: State<() -> MapCoordinate>): () -> MapCoordinate = state.value

internal fun readFlag(state: State<Boolean>): Boolean = state.value

private fun readCoordinateCallback(state: State<(MapCoordinate) -> Unit>): (MapCoordinate) -> Unit = state.value

private fun readPointSelection(state: State<BaiduMapPointSelection>): BaiduMapPointSelection = state.value

private fun readDashboardInput(state: State<DashboardMapInput>): DashboardMapInput = state.value

private fun readBitmapCallback(state: State<(Bitmap) -> Unit>): (Bitmap) -> Unit = state.value

private fun readAddressCallback(state: State<(AddressPlace) -> Unit>): (AddressPlace) -> Unit = state.value

/**
 * A new lambda replaces the previous one, but readers already holding the old reference keep
 * calling it.
 */
internal fun setActionState(target: MutableState<() -> Unit>, action: () -> Unit) { target.value = action }

private fun readFloat(state: State<Float>): Float = state.value

// Marker descriptors hold native bitmaps, so they are released when the effect leaves the composition.
internal fun DisposableEffectScope.recycleOnDispose(first: BitmapDescriptor, second: BitmapDescriptor): DisposableEffectResult = onDispose { first.recycle(); second.recycle() }

/**
 * When the effect's keys change, Compose runs this for the old descriptor before the new effect
 * starts, so each descriptor is recycled once and must not be used after that.
 */
internal fun DisposableEffectScope.recycleOnDispose(descriptor: BitmapDescriptor): DisposableEffectResult = onDispose { descriptor.recycle() }
