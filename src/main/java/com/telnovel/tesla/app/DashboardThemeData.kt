/*
 * Gives composables the shared demo theme snapshot and holds a subscription to the demo repository
 * only while the host lifecycle is resumed. If the selected vehicle brand is not Tesla, the
 * snapshot is changed to OBD speed, no Bluetooth link, and that brand's name and artwork. A
 * composition local could supply a fixed snapshot, but its accessor returns null, so the live path
 * runs.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.data.ThemeDataSubscription
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.ThemeSpeedSource
import kotlin.jvm.internal.Ref

internal val LocalDashboardCollectionAcceptance = compositionLocalOf<DashboardCollectionAcceptance?> { null }

// Reads the local but always reports no acceptance.
@Composable
internal fun dashboardCollectionAcceptance(): DashboardCollectionAcceptance? {
    LocalDashboardCollectionAcceptance.current
    return null
}

@Composable
fun rememberDashboardDemoSnapshot(enabled: Boolean = true): State<ThemeDataSnapshot> {
    val acceptance = dashboardCollectionAcceptance()
    if (acceptance != null) return rememberUpdatedState(acceptance.snapshot)
    val lifecycleOwner = LocalLifecycleOwner.current
    val repository = DashboardThemeDataSubscriptions.demo
    val snapshot = repository.themeData.collectAsState()
    // This is keyed on the owner and on enabled, so a change to either one closes the current
    // lease and runs the setup again.
    DisposableEffect(lifecycleOwner, enabled) {
        if (!enabled) return@DisposableEffect onDispose {}
        // The Ref holds the open subscription, so startLease, stopLease and onDispose all work on
        // the same one.
        val subscription = Ref.ObjectRef<ThemeDataSubscription?>()
        fun startLease() {
            // The null check stops repeated resumes from opening a second subscription.
            if (subscription.element == null) subscription.element = repository.subscribe()
        }
        fun stopLease() {
            subscription.element?.close()
            subscription.element = null
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> startLease()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> stopLease()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This starts the lease at once for a host that is already resumed, and the null check
        // makes a matching ON_RESUME from the observer harmless.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startLease()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopLease()
        }
    }
    val context = LocalContext.current
    val environment = ApiServerSelection.environmentName(context)
    val runtime = remember(context, environment) { VehicleBrandRuntime.repository(context) }
    val selection = runtime.selection.collectAsState()
    val vehicleState = runtime.state.collectAsState()
    // This is null when nothing is selected or the brand is Tesla, and only then does the snapshot
    // pass through unchanged.
    val sellBrandName = selection.value?.brand?.takeUnless { it == "Tesla" }
    val sellBrand = vehicleState.value.brands.firstOrNull { it.name == sellBrandName }
    val cachedSnapshot = if (sellBrandName == null) {
        snapshot.value
    } else {
        // The logo uses a local artwork path when there is one, or else a bundled asset named from
        // the brand id. If no brand in state has a matching name, both artwork fields stay null.
        snapshot.value.copy(
            speedSource = ThemeSpeedSource.OBD,
            vehicleBluetoothConnected = false,
            vehicleBrandName = sellBrandName,
            vehicleBrandLogoAssetName = sellBrand?.let { runtime.localArtworkPath(it.logo) ?: "vehicle_brands/VehicleBrandLogo-${it.id}.png" },
            vehicleBrandSportDecorationAssetName = sellBrand?.sport?.let(runtime::localArtworkPath)

        )
    }
    return rememberUpdatedState(cachedSnapshot)
}
