/*
 * Feeds Bluetooth drive snapshots for one vehicle session into the live theme repository. invoke
 * collects the per-VIN source until its coroutine ends. Each non-null snapshot is checked again
 * against the current account before it is stored. A null sessionScope collects nothing.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleDriveSnapshot

internal class BluetoothDriveCollector(private val model: MainViewModel) {
    suspend operator fun invoke(sessionScope: Triple<SessionKey, String?, String?>?) {
        if (sessionScope != null) {
            val (session, issuer, authorizationGeneration) = sessionScope
            model.bluetoothDriveDataSource.collect(session.vin) { drive ->
                drive?.let { updateBluetoothDrive(session, issuer, authorizationGeneration, it) }
            }
        }
    }

    private fun updateBluetoothDrive(
        session: SessionKey,
        issuer: String?,
        authorizationGeneration: String?,
        drive: VehicleDriveSnapshot,
    ) {
        val state = model.accountRepository.state.value.accountSnapshotOrNull()
        val account = state?.account
        // A snapshot is dropped if Tesla data routes are disallowed, the account is gone, or its
        // session, issuer or authorization generation no longer equal those captured when
        // collection began.
        if (
            !model.allowsTeslaDataRoutes() ||
            account == null ||
            account.toSessionKey(model.environmentName) != session ||
            account.teslaIssuer != issuer ||
            account.authorizationGeneration != authorizationGeneration
        ) return
        model.liveThemeDataRepository?.updateBluetoothDriveState(
            snapshot = drive,
            sourceVin = session.vin,
            sourceDriveSession = session.toString(),
        )
    }
}
