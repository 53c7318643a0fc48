/*
 * Cancels any OAuth handoff first, then resumes recovery when pending or starts it with a URL
 * opener.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.data.CloudKeyRecoveryController
import com.telnovel.tesla.data.CloudKeyRecoveryState

suspend fun toggleCloudKeyRecovery(
    recovery: CloudKeyRecoveryController?,
    recoveryState: CloudKeyRecoveryState,
    context: Context,
) {
    recovery?.oauthHandoff?.cancel()
    // A null controller makes both steps no-ops.
    if (recoveryState.pending) recovery?.resume() else recovery?.start(cloudKeyOpener(context))
}
