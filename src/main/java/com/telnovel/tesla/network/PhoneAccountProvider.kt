/*
 * Maps account providers to their wire names and checks which masked phone each provider may
 * carry.
 */
package com.telnovel.tesla.network

enum class PhoneAccountProvider(val wireName: String) {
    SMS("phone"),
    APPLE("apple");

    fun acceptsMaskedPhone(maskedPhone: String): Boolean = when (this) {
        // SMS needs a non-blank value of at most 64 characters, while Apple needs an empty one.
        SMS -> maskedPhone.isNotBlank() && maskedPhone.length <= 64
        APPLE -> maskedPhone.isEmpty()
    }

    companion object {
        fun decode(value: Any?): PhoneAccountProvider? {
            // A null value falls back to SMS; an unmatched non-null value yields null.
            if (value == null) return SMS
            return entries.firstOrNull { it.wireName == value }
        }
    }
}
