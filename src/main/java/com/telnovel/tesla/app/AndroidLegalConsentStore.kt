package com.telnovel.tesla.app

import android.content.Context
import org.json.JSONObject

class AndroidLegalConsentStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "maodou_android_settings",
        Context.MODE_PRIVATE
    )

    /**
     * A failed read counts as no consent.
     */
    fun hasAcceptedCurrentPolicy(): Boolean =
        hasAcceptedLegalConsentRecord(
            runCatching { preferences.getString("legal_policy_consent_record", null) }
                .getOrNull()
        )

    /**
     * Returns true only if the write commits synchronously and the stored record then reads back
     * as accepted.
     */
    fun recordAcceptance(acceptedAtMillis: Long = System.currentTimeMillis()): Boolean =
        preferences.edit()
            .putString(
                "legal_policy_consent_record",
                JSONObject()
                    .put("version", AndroidLegalPages.PolicyVersion)
                    .put("acceptedAt", acceptedAtMillis)
                    .toString()
            )
            .commit() && hasAcceptedCurrentPolicy()
}
