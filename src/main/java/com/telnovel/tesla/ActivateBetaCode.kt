/*
 * Passes a code to activate on the repository, skipping the call when the repository is null.
 */
package com.telnovel.tesla

import com.telnovel.tesla.data.NetworkAndroidBetaAccessRepository

internal suspend fun activateBetaCode(
    repository: NetworkAndroidBetaAccessRepository?,
    code: String,
) {
    repository?.activate(code)
}
