/*
 * Runs one membership task under an epoch and folds its outcome into the runtime's purchase page
 * state. A failure other than cancellation leaves an error message on the page. The finally step
 * returns the operation to IDLE only while the epoch still equals the runtime's revision.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.NetworkWeChatMembershipRepository

import java.util.concurrent.CancellationException

internal suspend fun runWithEpoch(
    work: suspend (NetworkWeChatMembershipRepository, Long) -> Unit,
    client: NetworkWeChatMembershipRepository,
    epoch: Long,
    runtime: WeChatMembershipRuntime
) {
    try {
        work(client, epoch)
    } catch (exception: CancellationException) {
        // Cancellation is rethrown before the generic catch so it propagates instead of becoming a
        // page error.
        throw exception
    } catch (exception: Exception) {
        runtime.ensureCurrent(epoch)
        runtime.page { state ->
            markProductPhaseError(state)
        }
    } finally {
        // Only the run that is still current may clear the pending operation.
        if (epoch == runtime.revision) {
            runtime.page(::resetPurchaseOperation)
        }
    }
}

private fun markProductPhaseError(state: MembershipPurchasePageState): MembershipPurchasePageState {
    // Only a LOADING phase becomes ERROR; any other phase is kept, but the message is set either
    // way.
    val phase = if (state.productPhase == MembershipPurchaseProductPhase.LOADING) {
        MembershipPurchaseProductPhase.ERROR
    } else {
        state.productPhase
    }
    return state.copy(
        productPhase = phase,
        errorMessage = "操作未完成，请稍后重试。支付和续费状态以服务端确认结果为准。"
    )
}

private fun resetPurchaseOperation(
    state: MembershipPurchasePageState
): MembershipPurchasePageState = state.copy(
    operation = MembershipPurchaseOperation.IDLE
)
