/*
 * Suspends until the recovery controller's resume call returns.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.CloudKeyRecoveryController

internal suspend fun resumeCloudKeyRecovery(controller: CloudKeyRecoveryController) {
    controller.resume()
}
