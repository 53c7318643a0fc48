/*
 * Collects a Boolean flow and launches startCloudKeyAfterOAuth in the given scope on each true
 * value; false values are ignored.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.data.CloudKeyRecoveryController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class LaunchOnOAuthCompletion(
    private val coroutineScope: CoroutineScope,
    private val controller: CloudKeyRecoveryController,
    private val context: Context,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) return
        // Launching returns emit at once, so collection does not wait for startup.
        coroutineScope.launch {
            startCloudKeyAfterOAuth(controller, context)
        }
    }
}
