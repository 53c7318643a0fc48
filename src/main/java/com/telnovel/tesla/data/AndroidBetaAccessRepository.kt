package com.telnovel.tesla.data

// Leases longer than 24 hours are never honoured offline.
fun AndroidBetaLease.allowsOffline(now: Long, currentUptime: Long): Boolean =
    now >= validatedAt &&
        now < validUntil &&
        validUntil - validatedAt <= 86_400_000L &&
        (
            currentUptime < validatedUptime ||
                currentUptime - validatedUptime < validUntil - validatedAt
        )
