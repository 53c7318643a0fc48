/*
 * Retries push receipt work for a session while holding the shared registration mutex, so the
 * active-session check and the retry cannot interleave with other holders of that mutex.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.NetworkPushNotificationReceiptRepository
import com.telnovel.tesla.data.PushNotificationPreferenceSessionKey
import kotlinx.coroutines.sync.withLock

private class RecordClickAction(
    private val session: PushNotificationPreferenceSessionKey,
    private val repository: NetworkPushNotificationReceiptRepository,
) {
    suspend fun run() {
        UmengPushRuntime.registrationMutex.withLock {
            // Retry only while the session is still the active one
            if (UmengPushRuntime.activeSession == session) repository.retry(session)
        }
    }
}
