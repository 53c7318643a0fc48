/*
 * Reads one engine sound entry, checking its name and reading its manifest size and optional
 * cover.
 */
package com.telnovel.tesla.app

import org.json.JSONObject

data class EngineSoundDescriptor(val json: JSONObject) {
    val id: String = json.getString("identifier").soundIdentifier()
    val version: String = json.getString("version").soundIdentifier()
    val name: String = json.getString("name").also { require(it.isNotBlank() && it.length <= 80) }
    val manifest: JSONObject = json.getJSONObject("manifest")
    /**
     * The cache id changes whenever the version or the ciphertext hash changes.
     */
    val cacheId: String = "$id-$version-${manifest.getString("ciphertextSHA256")}"
    val bytes: Int = manifest.getInt("encryptedBytes")
    /**
     * `id` is declared above, so it is already set when the cover path is checked.
     */
    val cover: EngineSoundCover? = json.optJSONObject("cover")?.let { EngineSoundCover(it, id) }
}
