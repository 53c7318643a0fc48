/*
 * Decides whether the store's sessions match a recorded session rejection: first the cleared state
 * right after the rejection, then a re-login by the same user.
 */
@file:JvmName("DashboardPreviewFavoriteRecoveryKt")

package com.telnovel.tesla.app

import com.telnovel.tesla.data.DashboardLibrarySessionRejected

/**
 * Example: original (owner u1, generation 3) with evidence for u1, rejected 3, cleared 4 matches
 * only when current is exactly (owner null, generation 4).
 */
internal fun dashboardPreviewFavoriteRejectionMatches(
    evidence: DashboardLibrarySessionRejected,
    original: DashboardLibrarySession,
    current: DashboardLibrarySession,
): Boolean =
    evidence.userId == original.owner &&
        evidence.rejectedGeneration == original.generation &&
        current == DashboardLibrarySession(
            owner = null,
            generation = evidence.clearedGeneration,
        )

/**
 * Continuing that example, current must be (owner u1, generation 5); any other owner or generation
 * fails.
 */
internal fun dashboardPreviewFavoriteVerificationMatches(
    evidence: DashboardLibrarySessionRejected,
    current: DashboardLibrarySession,
): Boolean =
    current.owner == evidence.userId &&
        current.generation == evidence.clearedGeneration + 1
