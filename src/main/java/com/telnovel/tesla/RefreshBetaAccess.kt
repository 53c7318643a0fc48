/*
 * Suspends while the given beta access repository runs its refresh.
 */
package com.telnovel.tesla

import com.telnovel.tesla.data.NetworkAndroidBetaAccessRepository

internal suspend fun refreshBetaAccess(repository: NetworkAndroidBetaAccessRepository) {
    repository.refresh()
}
