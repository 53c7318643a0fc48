/*
 * Builds the back handler for the pairing screen, and the handler forwards everything to
 * requestBack when invoked.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import com.telnovel.tesla.vehicleble.VehiclePairingState

/**
 * The plain values are captured when the lambda is built, while both MutableState holders are read
 * live.
 */
internal fun vehiclePairingBackAction(
    busy: Boolean,
    operationStarted: Boolean,
    snapshot: VehiclePairingState,
    context: VehiclePairingIdentity,
    callback: (VehiclePairingAction) -> Unit,
    onClose: () -> Unit,
    confirmExit: MutableState<Boolean>,
    workflowActionInFlight: MutableState<String?>,
): () -> Unit = { requestBack(busy, confirmExit, operationStarted, snapshot, context, callback, onClose, workflowActionInFlight) }
