/*
 * Continues cloud-key recovery after OAuth, handing the controller a URL opener built from this
 * context.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.data.CloudKeyRecoveryController

suspend fun startCloudKeyAfterOAuth(controller: CloudKeyRecoveryController, context: Context) {
    controller.startAfterOAuth(cloudKeyOpener(context))
}
