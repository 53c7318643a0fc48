package com.telnovel.tesla.vehiclelab

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { index -> getJSONObject(index) }

/**
 * The default is returned only when the key is absent; otherwise the length follows the JSON
 * array.
 */
internal fun JSONObject.vector(key: String, default: FloatArray = floatArrayOf(0f, 0f, 0f)): FloatArray {
    val values = optJSONArray(key) ?: return default
    return FloatArray(values.length()) { index -> values.getDouble(index).toFloat() }
}
