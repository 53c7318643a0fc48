package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AccountVehicleSnapshot

/**
 * Sample data in REQUIRED_BINDING mode: two online vehicles, no selected VIN. Every callback is a
 * no-op, so nothing here reacts to input.
 */
@Preview
@Composable
private fun VehicleSelectionRequiredBindingPreview() {
	VehicleSelectionScreen(
		state = VehicleSelectionUiState(
			accountStatus = AccountStatus.CONNECTED,
			requiresDeviceAuthorization = false,
			selectedVin = null,
			vehicles = listOf(
				AccountVehicleSnapshot(
					vin = "LRW3E7FS0PC697383",
					displayName = "697383",
					telemetryStatus = "online",
					pairingUrl = null,
				),
				AccountVehicleSnapshot(
					vin = "LRW3E7FS0PC456561",
					displayName = "Model 3P",
					telemetryStatus = "online",
					pairingUrl = null,
				),
			),
			loading = false,
			switchingVin = null,
			errorMessage = null,
		),
		mode = VehicleSelectionMode.REQUIRED_BINDING,
		onBack = { },
		onRefresh = { },
		onSelectVehicle = { },
		onSelectionConfirmed = { },
		onOpenAuthorizationManagement = { },
	)
}
