/*
 * Decodes app configuration JSON into a string-keyed map of nullable values.
 */
package com.telnovel.tesla.network

import org.json.JSONObject

object AppConfigJsonCodec {
    /**
     * Delegates parsing to decodeObject, with toNullableValueMap converting the parsed object.
     */
    fun decode(json: String): JsonDecodeResult<Map<String, Any?>> =
        decodeObject(json, JSONObject::toNullableValueMap)
}
