/*
 * Marks the recovery controller as foreground, then merges the pending OAuth cloud key request,
 * the account state and the busy flag into one Boolean. That Boolean is true only when a request
 * is pending, the accounts are Ready and recovery is not busy. Each combined value is passed to
 * LaunchOnOAuthCompletion.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.data.CloudKeyRecoveryController
import com.telnovel.tesla.data.OAuthCloudKeyHandoff
import com.telnovel.tesla.data.OAuthCloudKeyRequest
import com.telnovel.tesla.model.AccountRepositoryState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectCloudKeyRecovery(
    controller: CloudKeyRecoveryController,
    handoff: OAuthCloudKeyHandoff,
    coroutineScope: CoroutineScope,
    context: Context,
) {
    controller.setForeground(true)
    // combine emits nothing until all three flows have emitted once. After that it re-emits
    // whenever any of them changes, and distinctUntilChanged drops repeated busy values.
    combine(
        handoff.pending,
        controller.accounts,
        BusyStateFlow(controller.state).distinctUntilChanged(),
        ::recoveryCombiner,
    ).collect(
        LaunchOnOAuthCompletion(
            coroutineScope = coroutineScope,
            controller = controller,
            context = context,
        ),
    )
}

private fun recoveryCombiner(
    pending: OAuthCloudKeyRequest?,
    accounts: AccountRepositoryState,
    busy: Boolean,
): Boolean = pending != null && !busy && accounts is AccountRepositoryState.Ready
