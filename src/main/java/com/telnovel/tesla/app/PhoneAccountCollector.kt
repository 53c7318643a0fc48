/*
 * Keeps the vehicle session in step with the phone account, rerunning the refresh whenever the
 * account state or the authorization profiles change.
 */
package com.telnovel.tesla.app

import android.content.Context
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * 维护手机端供车会话：账号状态或授权配置变化时重新同步。
 */
internal suspend fun MainViewModel.collectPhoneAccount(context: Context) {
    val accountRepository = PhoneAccountRuntime.current(context).repository
    val authorizationProfiles = TeslaAuthorizationProfiles.directory(context)
    // Revision values are ignored and only retrigger the refresh; collectLatest cancels a refresh
    // still waiting on the old expiry.
    combine(
        accountRepository.state,
        authorizationProfiles.revision,
    ) { snapshot, _ ->
        snapshot.vehicleSessionExpiresAt()
    }.collectLatest { expiresAt ->
        refreshVehicleSession(expiresAt)
    }
}
