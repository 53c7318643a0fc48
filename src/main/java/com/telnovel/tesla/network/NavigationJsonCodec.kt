/*
 * Decodes the JSON reply to a navigation send into a NavigationSendPayload. Decoding stops through
 * fail, with a reason and a JSON path, when ok is false, when status is anything but "sent", or
 * when vehicleName is longer than 128 characters.
 */
package com.telnovel.tesla.network

object NavigationJsonCodec {
    private const val MAX_VEHICLE_NAME_LENGTH = 128

    fun decodeSend(json: String): JsonDecodeResult<NavigationSendPayload> {
        return decodeObject(json) { root ->
            root.validateSchemaVersion(required = false)
            if (!root.requiredBoolean("ok")) fail(JsonDecodeReason.SERVER_REJECTED, "$.ok")
            val status = root.requiredString("status")
            if (status != "sent") fail(JsonDecodeReason.UNKNOWN_ENUM_VALUE, "$.status")
            // A blank vehicle name is accepted; only its length is bounded.
            val vehicleName = root.requiredString("vehicleName", allowBlank = true)
            if (vehicleName.length > MAX_VEHICLE_NAME_LENGTH) {
                fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.vehicleName")
            }
            NavigationSendPayload(
                status = status,
                vin = root.requiredVin("vin"),
                vehicleName = vehicleName
            )
        }
    }
}
