/*
 * Retries the controller's Tesla recovery step with a URL opener built from this context.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.data.CloudKeyRecoveryController

suspend fun retryTeslaRecovery(recovery: CloudKeyRecoveryController, context: Context) {
    recovery.retryTesla(cloudKeyOpener(context))
}
