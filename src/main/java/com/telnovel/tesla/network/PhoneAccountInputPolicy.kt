/*
 * Stateless validation rules for phone-account input, each checking a whole string against a fixed
 * pattern.
 */
package com.telnovel.tesla.network

object PhoneAccountInputPolicy {
    /**
     * Needs exactly 11 digits, a leading 1 and a second digit from 3 to 9, e.g. "13800000000"
     * passes and "12800000000" fails.
     */
    fun validPhone(phone: String): Boolean = phone.matches(Regex("^1[3-9][0-9]{9}$"))

    fun validCode(code: String): Boolean = code.matches(Regex("^[0-9]{4}$"))

    /**
     * Drops non-digits before truncating, e.g. "12a34" with maxLength 3 gives "123".
     */
    fun filterInput(value: String, maxLength: Int): String = value.filter(Char::isDigit).take(maxLength)

    fun validUserId(userId: String): Boolean = userId.matches(Regex("^smu_[a-f0-9]{32}$"))

    fun validSessionToken(token: String): Boolean = token.matches(Regex("^[A-Za-z0-9_-]{43}$"))

    fun validChallenge(challengeId: String): Boolean = challengeId.matches(Regex("^[a-f0-9]{48}$"))

    /**
     * A 4-digit code is always required; an empty challenge id is accepted only when not binding.
     */
    fun validVerification(code: String, challengeId: String, binding: Boolean): Boolean =
        validCode(code) && (validChallenge(challengeId) || (!binding && challengeId.isEmpty()))
}
