/*
 * Keeps at most one account-deletion target per environment, profile and session owner, as a JSON
 * record in private SharedPreferences. save writes or removes the record synchronously and throws
 * if the commit fails. read parses it back, returning null when it is absent or unusable.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.data.TeslaAccountDeletionTarget
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import org.json.JSONObject

class PersistentTeslaAccountDeletion(
    context: Context,
    environment: String,
    profile: String,
    sessionUserId: String?
) : TeslaAccountDeletionStore {
    private val preferences = context
        .getSharedPreferences("maodou_tesla_account_deletion", Context.MODE_PRIVATE)

    // Storage key scoped to environment, profile and session owner, hashed.
    private val key = DeviceAuthCanonicalizer.sha256Hex(
        JSONObject()
            .put("environment", environment)
            .put("profile", profile)
            .put("owner", sessionUserId ?: JSONObject.NULL)
            .toString()
            .encodeToByteArray()
    )

    /**
     * A missing or malformed record, or a blank issuer or subject, yields null through
     * runCatching, the same as no record.
     */
    override fun read(): TeslaAccountDeletionTarget? =
        preferences.getString(key, null)?.let { raw ->
            runCatching {
                val object_ = JSONObject(raw)
                val issuer = object_.getString("issuer")
                val subject = object_.getString("subject")
                require(issuer.isNotBlank() && subject.isNotBlank())
                // A missing or blank generation becomes null, matching save, where a null
                // generation drops that key.
                TeslaAccountDeletionTarget(
                    issuer = issuer,
                    subject = subject,
                    authorizationGeneration = object_.optString("generation").ifBlank { null }
                )
            }.getOrNull()
        }

    override fun save(target: TeslaAccountDeletionTarget?) {
        val edit = preferences.edit()
        if (target == null) {
            edit.remove(key)
        } else {
            edit.putString(
                key,
                JSONObject()
                    .put("issuer", target.issuer)
                    .put("subject", target.subject)
                    .put("generation", target.authorizationGeneration)
                    .toString()
            )
        }
        // commit is synchronous; a false result throws IllegalStateException instead of being
        // ignored.
        check(edit.commit()) { "account_deletion_state_save_failed" }
    }
}
