/*
 * Identifies web dashboard packages by id plus SHA-256, wraps a trimmed non-blank id, and reads a
 * dashboard's id and manifest packageVersion.
 */
package com.telnovel.tesla.app

data class WebV2PackageKey(val id: String, val sha256: String)

@JvmInline
value class WebV2PackageId(val value: String) {
    companion object {
        fun parse(raw: String): WebV2PackageId? = raw.trim().takeIf { it.isNotEmpty() }?.let(::WebV2PackageId)
    }
}

val WebV2Dashboard.packageId: WebV2PackageId
    get() = WebV2PackageId(id)

val WebV2Dashboard.version: String
    get() = org.json.JSONObject(manifestJson).optString("packageVersion")
