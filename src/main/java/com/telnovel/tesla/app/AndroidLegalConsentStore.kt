/*
 * Stores legal consent in private SharedPreferences as a JSON record holding a version and an
 * acceptance time; consent counts only when the stored version equals CurrentLegalPolicyVersion.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.network.AppConfigJsonCodec
import com.telnovel.tesla.network.JsonDecodeResult
import org.json.JSONObject

const val CurrentLegalPolicyVersion: String = "android-2026-11-12"

class AndroidLegalConsentStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "maodou_android_settings",
        Context.MODE_PRIVATE
    )

    fun hasAcceptedCurrentPolicy(): Boolean =
        hasAcceptedLegalConsentRecord(
            runCatching { preferences.getString("legal_policy_consent_record", null) }
                .getOrNull()
        )

    /**
     * Returns true only when the commit succeeds and the stored record reads back as accepted.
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

fun hasAcceptedLegalConsentRecord(rawRecord: String?): Boolean {
  // Null, blank and undecodable records, and a failed preference read, all count as not accepted.
  val raw = rawRecord?.takeIf { it.isNotBlank() } ?: return false
  val json = when (val decoded = AppConfigJsonCodec.decode(raw)) {
    is JsonDecodeResult.Success -> decoded.value
    is JsonDecodeResult.Failure -> return false
  }
  return json["version"] == CurrentLegalPolicyVersion
}
