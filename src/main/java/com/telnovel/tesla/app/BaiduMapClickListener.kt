/*
 * Turns taps on the Baidu map, whether on open ground or on a point of interest, into a coordinate
 * handed to the active point selection. Both listener callbacks forward to one private function.
 * It checks map-processing permission and selection ownership, starts the selection, cancels any
 * earlier lookup job held in the shared ref, and launches a coroutine that settles on either the
 * raw WGS84 point or its legacy conversion. The result is delivered only if processing is still
 * allowed and the same owner is still current when the coroutine ends.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.model.LatLng
import com.telnovel.tesla.data.AndroidMapCountryResolver
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class BaiduMapClickListener internal constructor(
    private val pointSelection: BaiduMapPointSelection,
    private val renderCache: BaiduMapRenderCache,
    private val nativeView: BaiduMapSurfaceView,
    private val lookup: Ref.ObjectRef<Job?>,
    private val mapScope: CoroutineScope,
    private val lifecycleOwner: LifecycleOwner,
    private val consent: AndroidLegalConsentStore?,
    private val currentPointSelection: State<BaiduMapPointSelection>,
    private val usingSearchPhoneLocation: State<Boolean>,
    private val longPress: State<((MapCoordinate) -> Unit)?>,
    private val countryResolver: AndroidMapCountryResolver,
) : BaiduMap.OnMapClickListener {
    override fun onMapClick(point: LatLng) {
        selectBaiduMapPoint(
            pointSelection = pointSelection,
            renderCache = renderCache,
            nativeView = nativeView,
            lookup = lookup,
            mapScope = mapScope,
            lifecycleOwner = lifecycleOwner,
            consent = consent,
            currentPointSelection = currentPointSelection,
            usingSearchPhoneLocation = usingSearchPhoneLocation,
            longPress = longPress,
            countryResolver = countryResolver,
            point = point,
        )
    }

    override fun onMapPoiClick(poi: MapPoi) {
        // A point of interest without a position is ignored, so no selection starts.
        poi.position?.let {
            selectBaiduMapPoint(
                pointSelection = pointSelection,
                renderCache = renderCache,
                nativeView = nativeView,
                lookup = lookup,
                mapScope = mapScope,
                lifecycleOwner = lifecycleOwner,
                consent = consent,
                currentPointSelection = currentPointSelection,
                usingSearchPhoneLocation = usingSearchPhoneLocation,
                longPress = longPress,
                countryResolver = countryResolver,
                point = it,
            )
        }
    }
}

private fun selectBaiduMapPoint(
    pointSelection: BaiduMapPointSelection,
    renderCache: BaiduMapRenderCache,
    nativeView: BaiduMapSurfaceView,
    lookup: Ref.ObjectRef<Job?>,
    mapScope: CoroutineScope,
    lifecycleOwner: LifecycleOwner,
    consent: AndroidLegalConsentStore?,
    currentPointSelection: State<BaiduMapPointSelection>,
    usingSearchPhoneLocation: State<Boolean>,
    longPress: State<((MapCoordinate) -> Unit)?>,
    countryResolver: AndroidMapCountryResolver,
    point: LatLng,
) {
    if (!mapProcessingAllowed(nativeView, lifecycleOwner, consent)) return
    val raw = MapCoordinate(point.latitude, point.longitude, CoordinateSystem.WGS84)
    // The owner check is by identity, so a tap is dropped when the current selection state belongs
    // to a different owner than the one this listener was built with.
    if (!raw.isValid || currentPointSelection.value.owner !== pointSelection.owner) return
    // begin returns the completion callback, or null when the selection cannot start, in which
    // case the tap is dropped.
    val onFinish = pointSelection.begin() ?: return
    if (usingSearchPhoneLocation.value) renderCache.finishSearchPhoneCenter(nativeView)
    // Cancelling the previous job keeps a slower lookup from an earlier tap from finishing after
    // this one, which the owner check alone would not catch.
    lookup.element?.cancel()
    lookup.element = mapScope.launch {
        val legacy = point.legacyWgs84Coordinate()
        // Equal coordinates skip the lookup. Otherwise it is bounded to 3 seconds, and a timeout
        // or a null result falls back to legacy.
        val resolved = if (raw == legacy) raw else withTimeoutOrNull(3_000L) {
            resolveCountrySelection(countryResolver, raw, legacy, nativeView, lifecycleOwner, consent)
        } ?: legacy
        // Permission and lifecycle are checked again because either may have changed while the
        // coroutine was suspended.
        if (!mapProcessingAllowed(nativeView, lifecycleOwner, consent)) return@launch
        if (currentPointSelection.value.owner === pointSelection.owner) onFinish(resolved)
    }
}
