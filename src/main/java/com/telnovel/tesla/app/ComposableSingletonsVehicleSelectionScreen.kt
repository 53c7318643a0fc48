@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")

package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AccountVehicleSnapshot

// Shared composable lambdas used by the vehicle selection screen.
internal object `ComposableSingletons$VehicleSelectionScreenKt` {

	/**
	 * Sample data in REQUIRED_BINDING mode: two online vehicles with a null model, no submitted
	 * VIN and vehicle info unavailable. Every callback is a no-op, so nothing here reacts to
	 * input.
	 */
	internal val `lambda$-1045232553`: @Composable () -> Unit = {
		VehicleSelectionScreen(
			uiState = VehicleSelectionUiState(
				accountStatus = AccountStatus.CONNECTED,
				isLoading = false,
				errorMessage = null,
				candidateVehicles = listOf(
					AccountVehicleSnapshot(
						vin = "LRW3E7FS0PC697383",
						displayName = "697383",
						state = "online",
						model = null,
					),
					AccountVehicleSnapshot(
						vin = "LRW3E7FS0PC456561",
						displayName = "Model 3P",
						state = "online",
						model = null,
					),
				),
				vehicleInfoAvailable = false,
				vehicleInfoMessage = null,
				submittedVin = null,
			),
			mode = VehicleSelectionMode.REQUIRED_BINDING,
			onRefresh = { },
			onTeslaLogin = { },
			onLogout = { },
			onBackToLogin = { },
			onSelect = { },
		)
	}
}
