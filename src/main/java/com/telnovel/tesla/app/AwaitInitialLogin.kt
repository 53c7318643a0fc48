/*
 * Waits for initialResult and returns its phone login route, or null.
 */
package com.telnovel.tesla.app

private suspend fun DashboardPreviewFavoriteRecovery.awaitInitialLogin(): AppRoute.PhoneLogin? =
    initialResult.await()
