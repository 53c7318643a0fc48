/*
 * Identifies a user's phone session by user ID and a generation counter, compared by value.
 */
package com.telnovel.tesla.app

data class NewUserBenefitPhoneSession(val userId: String, val generation: Long)
