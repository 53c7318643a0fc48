/*
 * Saves a new reference battery capacity for a Tesla session, then refreshes the battery card. The
 * helper re-derives the session from the live account before the write, after it and on failure.
 * If the account changes or signs out during the suspending call, the refresh and the error toast
 * are skipped. Cancellation is rethrown so coroutine cancellation still propagates.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.BatteryRepository
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.ui.parity.IosToastCenter

import java.util.concurrent.CancellationException

internal suspend fun updateBatteryReferenceCapacity(
    sessionKey: SessionKey,
    repository: BatteryRepository,
    request: HomeBatteryCapacityRequest,
    model: MainViewModel
) {
    // Nothing is written if the caller's key no longer matches the live session, for example when
    // the helper returns null after sign-out.
    if (
        updateBatteryReferenceCapacityValidSession(model, request) !=
        sessionKey
    ) {
        return
    }
    try {
        repository.updateReferenceCapacity(
            sessionKey = sessionKey,
            capacityKilowattHours = request.kilowattHours
        )
        if (
            updateBatteryReferenceCapacityValidSession(model, request) ==
            sessionKey
        ) {
            model.cancelBatteryRefresh()
            model.refreshBatteryCard(sessionKey, userInitiated = true)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (
            updateBatteryReferenceCapacityValidSession(model, request) ==
            sessionKey
        ) {
            IosToastCenter.show("保存出厂参考容量失败，请重试")
        }
    }
}

/** The current Tesla session, while the account still belongs to the request's owner; else null. */
private fun updateBatteryReferenceCapacityValidSession(model: MainViewModel, request: HomeBatteryCapacityRequest): SessionKey? {
    // No account snapshot means there is no session to write to.
    val account = model.accountRepository.state.value.accountSnapshotOrNull()?.account ?: return null
    if (!request.owner.matches(account, model.environmentName)) return null
    return account.toSessionKey(model.environmentName)
}
