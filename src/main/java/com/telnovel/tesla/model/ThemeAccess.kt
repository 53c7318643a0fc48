package com.telnovel.tesla.model

/**
 * Access tiers a theme can carry: free, VIP or limited free.
 */
enum class ThemeAccess {
    FREE,
    VIP,
    LIMITED_FREE
}
