/*
 * Suspends until the repository reports whether its Apple web path is available.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PhoneAccountRepository

internal suspend fun checkPhoneAppleWeb(
    repository: PhoneAccountRepository
): Boolean = repository.appleWebAvailable()
