/*
 * Feeds the address search screen the phone's location while its map is in the foreground. For
 * each distinct page, a lease-scoped coroutine passes a merged stream of provider-change
 * broadcasts and one-second ticks to addressSearchPhoneFixes. Every fix is published both into a
 * remembered state and to onAction, or null is published when ownsLocation or availability rejects
 * it. The returned lambda repeats the same gate at read time, so a fix kept from an older lease, a
 * paused screen or a revoked consent reads as null.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.data.DeviceLocationRepository
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge

@Composable
internal fun rememberAddressSearchLocationRepository(): DeviceLocationRepository? {
	// Previews, a null otherVehicleRootAcceptance() and a non-Application context all yield no
	// repository, which disables the whole location path.
	if (LocalInspectionMode.current) return null
	if (otherVehicleRootAcceptance() == null) return null
	val application = LocalContext.current.applicationContext as? Application ?: return null
	return remember(application) { MainAppGraph.get(application).locationRepository }
}

@Composable
internal fun rememberAddressSearchPhoneLocation(
	page: AddressSearchPage,
	pageActive: Boolean,
	repository: DeviceLocationRepository?,
	onAction: (AddressSearchAction) -> Unit,
): (() -> MapCoordinate?)? {
	repository ?: return null
	val context = LocalContext.current
	val lifecycle = LocalLifecycleOwner.current.lifecycle
	val store = remember(context) { AndroidLegalConsentStore(context) }
	val mapForeground = rememberAddressMapForeground(pageActive)
	val currentForeground = rememberUpdatedState(mapForeground)
	val currentPage = rememberUpdatedState(page)
	val currentOnAction = rememberUpdatedState(onAction)
	// Keyed by repository so a new repository starts without a snapshot taken from the old one.
	val latest = remember(repository) { mutableStateOf<LocalPhoneLocationSnapshot?>(null) }
	// A change of mapForeground restarts this effect, cancelling collection so the finally block
	// clears the published location.
	LaunchedEffect(repository, lifecycle, mapForeground) {
		if (!mapForeground) return@LaunchedEffect
		// Emits once at once and then every second, so a permission change that sends no broadcast
		// is still noticed within about a second.
		val permissionChecks = flow {
			emit(Unit)
			while (true) {
				delay(PERMISSION_CHECK_INTERVAL_MILLIS)
				emit(Unit)
			}
		}
		// A page that still matches keeps the current lease, while a non-matching page cancels the
		// previous block, running its finally, before a new lease begins.
		snapshotFlow { currentPage.value }
			.distinctUntilChanged { old, new -> old.matches(new) }
			.collectLatest { leasePage ->
				val lease = AddressSearchPhoneLease(leasePage)
				try {
					val locationEvents = merge(
						dashboardNavigationLocationChanges(context),
						permissionChecks,
					)
					addressSearchPhoneFixes(repository, locationEvents) {
						ownsLocation(lifecycle, store, currentForeground, currentPage, lease)
					}.collect { fix ->
						val accepted = fix?.takeIf {
							// Ownership is checked again here because it may have changed while
							// the fix was produced; a rejected fix publishes null rather than
							// leaving the old value.
							ownsLocation(lifecycle, store, currentForeground, currentPage, lease) &&
								repository.availability() == LocationAvailability.AVAILABLE
						}
						publishPhoneLocation(lease, latest, currentOnAction, accepted)
					}
				} finally {
					// Retiring first makes ownsLocation false for this lease, so locate rejects
					// the snapshot even before it is cleared.
					lease.retire()
					publishPhoneLocation(lease, latest, currentOnAction, null)
				}
			}
	}
	// The lambda reads states at call time, so the caller always gets the gate's current answer
	// instead of one frozen at composition.
	val locate: () -> MapCoordinate? = remember(latest, currentForeground, currentPage, lifecycle, store, repository) {
		{
			latest.value?.takeIf { (lease, _) ->
				ownsLocation(lifecycle, store, currentForeground, currentPage, lease) &&
					repository.availability() == LocationAvailability.AVAILABLE
			}?.second?.coordinate
		}
	}
	return locate
}

private fun publishPhoneLocation(
	lease: AddressSearchPhoneLease,
	latest: MutableState<LocalPhoneLocationSnapshot?>,
	onAction: State<(AddressSearchAction) -> Unit>,
	fix: DeviceLocationFix?,
) {
	// The fix is paired with its lease so a later read can tell which lease produced it.
	latest.value = fix?.let { lease to it }
	onAction.value(AddressSearchAction.PhoneLocationObserved(lease, fix))
}

private fun ownsLocation(
	lifecycle: Lifecycle,
	store: AndroidLegalConsentStore,
	foreground: State<Boolean>,
	page: State<AddressSearchPage>,
	lease: AddressSearchPhoneLease,
): Boolean {
	// && short-circuits, so hasAcceptedCurrentPolicy is only called after the cheaper in-memory
	// checks pass.
	return lease.active &&
		foreground.value &&
		lease.page.matches(page.value) &&
		lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
		store.hasAcceptedCurrentPolicy()
}

private typealias LocalPhoneLocationSnapshot = Pair<AddressSearchPhoneLease, DeviceLocationFix>

private const val PERMISSION_CHECK_INTERVAL_MILLIS = 1_000L

/**
 * Any provider or location-mode broadcast becomes a Unit signal, and the receiver is registered on
 * the application context as not exported.
 */
internal fun dashboardNavigationLocationChanges(context: Context): Flow<Unit> = callbackFlow {
	val receiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// trySend drops a signal instead of suspending the receiver when the channel buffer is
			// full.
			trySend(Unit)
		}
	}
	val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
		addAction(LocationManager.MODE_CHANGED_ACTION)
	}
	ContextCompat.registerReceiver(context.applicationContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
	// The receiver is unregistered when collection stops, for example when a lease ends.
	awaitClose { context.applicationContext.unregisterReceiver(receiver) }
}
