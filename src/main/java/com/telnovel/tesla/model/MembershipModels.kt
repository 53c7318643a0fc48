/*
 * Accepts only non-null ids made of "smu_" followed by letters, digits, underscores or hyphens.
 */
package com.telnovel.tesla.model

fun isValidMembershipUserId(value: String?): Boolean {
    return value != null && Regex("""^smu_[A-Za-z0-9_-]+$""").matches(value)
}
