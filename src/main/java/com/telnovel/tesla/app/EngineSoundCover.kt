/*
 * Reads cover image metadata for one sound; the constructor throws on any missing or out-of-range
 * field.
 */
package com.telnovel.tesla.app

import org.json.JSONObject

class EngineSoundCover(json: JSONObject, id: String) {
    val hash: String = json.getString("sha256").also {
        require(it.matches(Regex("[a-f0-9]{64}")))
    }
    val bytes: Int = json.getInt("bytes").also { require(it in 1..(2 * 1024 * 1024)) }
    val path: String = json.getString("path").also {
        // The path must embed this sound's own id.
        require(it == "/speed/engine-sounds/$id/cover")
    }
    val width: Int = json.getInt("width").also { require(it in 1..1200) }
    val height: Int = json.getInt("height").also { require(it in 1..800) }
}
