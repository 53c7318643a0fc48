/*
 * Checks a watch message's appearance proof using the public key and key ID stored in a record; a
 * null field is passed as an empty string.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.network.WearVehicleProtocol
import org.json.JSONObject

internal fun proofMatches(message: WearVehicleProtocol.Message, record: JSONObject): Boolean {
    val publicKey = WearVehicleProtocol.text(record, "watch_auth_public_key").orEmpty()
    val keyID = WearVehicleProtocol.text(record, "watch_auth_key_id").orEmpty()
    return WearVehicleProtocol.verifiesAppearanceProof(message, publicKey, keyID)
}
