package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.data.obd.AndroidObdRuntime
import com.telnovel.tesla.data.obd.ObdPhase
import java.time.Instant

@Composable
fun OtherVehicleSessionEffect(
    brands: VehicleBrandRepository,
    onContext: (String?, String?, String?) -> Unit,
    onObd: (String?, Double?, Instant?, Double?, Instant?, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val selection by brands.selection.collectAsState()
    val catalog by brands.state.collectAsState()
    // A Tesla selection becomes null here, so no OBD readings are reported and the context
    // callback receives nulls for all three values.
    val brandName = selection?.brand?.takeIf { it != "Tesla" }
    val environment = ApiServerSelection.environmentName(context)
    val obdRepository = remember(context, environment) { AndroidObdRuntime.repository(context, environment) }
    val obdState by obdRepository.state.collectAsState()
    // Effects call the latest callbacks without being restarted when they change.
    val onCurrentContext by rememberUpdatedState(onContext)
    val onCurrentObd by rememberUpdatedState(onObd)
    DisposableEffect(owner, brandName, obdRepository) {
        // Pushes the brand and foreground state to the OBD repository and reconnects when active.
        fun update(isActive: Boolean) {
            obdRepository.setContext(
                brandName,
                isActive,
                AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy(),
            )
            if (isActive) {
                obdRepository.restoreConnectionWhenActive()
            }
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> update(true)
                // Only ON_STOP marks inactive, so a paused but still visible screen keeps its
                // connection.
                Lifecycle.Event.ON_STOP -> update(false)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Pushes the current state at once; only RESUMED counts as active.
        update(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(brands, brandName) { if (brandName != null) brands.refresh() }
    LaunchedEffect(selection?.brand, catalog.brands) {
        val metadata = catalog.brands.firstOrNull { it.name == brandName }
        onCurrentContext(
            brandName,
            metadata?.let { brands.localArtworkPath(it.logo) ?: "vehicle_brands/VehicleBrandLogo-${it.id}.png" },
            metadata?.sport?.let(brands::localArtworkPath),
        )
    }
    LaunchedEffect(brandName, obdState) {
        if (brandName == null) return@LaunchedEffect
        val snapshot = obdState.snapshot
        // Readings from a connection opened for another brand are replaced with null and reading
        // is reported false, so old values never show under the newly selected brand.
        val sameBrand = obdState.connectionBrand == brandName
        onCurrentObd(
            brandName,
            if (sameBrand) snapshot.speedKilometersPerHour else null,
            if (sameBrand) snapshot.speedUpdatedAt else null,
            if (sameBrand) snapshot.engineRPM else null,
            if (sameBrand) snapshot.engineRPMUpdatedAt else null,
            sameBrand && obdState.phase == ObdPhase.READING,
        )
    }
}
