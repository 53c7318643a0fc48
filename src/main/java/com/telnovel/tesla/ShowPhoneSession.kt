/*
 * Refreshes the phone account repository through runDashboardStoreRequest, but only when a session
 * user id exists.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.PhoneAccountRuntime
import com.telnovel.tesla.app.runDashboardStoreRequest

internal suspend fun showPhoneSession(phone: PhoneAccountRuntime) {
    if (phone.sessionUserId() != null) {
        runDashboardStoreRequest { phone.repository.refresh() }
    }
}
