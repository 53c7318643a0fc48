/*
 * Tracks the latest permission request per preference kind by an increasing revision number.
 * Calling begin again for the same kind replaces the earlier revision, and consume accepts only
 * the current one and then removes it.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PushNotificationPreferenceKind

internal class NotificationPermissionRequest {
    private var revision = 0L
    private val pending = mutableMapOf<PushNotificationPreferenceKind, Long>()

    fun begin(kind: PushNotificationPreferenceKind): Long {
        revision += 1
        pending[kind] = revision
        return revision
    }

    fun consume(
        kind: PushNotificationPreferenceKind,
        request: Long,
    ): Boolean {
        // A stale, cancelled or invalidated id fails here. For example, begin returns 1 and then 2
        // for the same kind, so consume(kind, 1) gives false.
        if (pending[kind] != request) {
            return false
        }
        cancel(kind)
        return true
    }

    fun invalidate() {
        pending.clear()
    }

    fun cancel(kind: PushNotificationPreferenceKind) {
        pending.remove(kind)
    }
}
