/*
 * Decides at most once whether the history screen should switch from today to this week, and
 * whether to switch back after membership expires. The chosen flag latches after the first
 * decision, and useExplicitPeriod latches it too, so a user-picked period is never overridden.
 * membershipBecameExpired tracks membership separately for each account.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipState

internal class ChargingHistoryInitialPeriod {
    private var automaticallyChoseWeek = false
    private var chosen = false
    private var knownMembership: MembershipState? = null
    private var membershipAccount: ChargingDetailAccount? = null

    fun useExplicitPeriod() {
        chosen = true
        automaticallyChoseWeek = false
    }

    fun shouldShowThisWeek(read: ChargingHistoryRead, membership: MembershipState): Boolean {
        if (chosen || !read.window.isToday) {
            return false
        }
        // Expired membership, existing history or active charging settle on today for good.
        if (membership == MembershipState.EXPIRED || read.hasHistory || read.currentCharging == true) {
            chosen = true
            return false
        }
        // 历史与实时状态都确认后才自动切到本周，否则继续等待。
        if (!read.historyConfirmed || !read.currentChecked) {
            return false
        }
        chosen = true
        automaticallyChoseWeek = true
        return true
    }

    fun shouldReturnToToday(membership: MembershipState): Boolean {
        if (!automaticallyChoseWeek || membership != MembershipState.EXPIRED) {
            return false
        }
        automaticallyChoseWeek = false
        return true
    }

    fun membershipBecameExpired(account: ChargingDetailAccount?, membership: MembershipState): Boolean {
        if (account == null || membership == MembershipState.UNKNOWN) {
            return false
        }
        // When the account changes, the remembered state is cleared so that expiry on the new
        // account is reported again.
        if (membershipAccount != account) {
            membershipAccount = account
            knownMembership = null
        }
        // A non-expired state followed by EXPIRED returns true; a second EXPIRED then returns
        // false.
        val becameExpired = membership == MembershipState.EXPIRED && knownMembership != MembershipState.EXPIRED
        knownMembership = membership
        return becameExpired
    }
}
