/*
 * Sends a navigation destination to one vehicle through the navigation-send endpoint.
 * `sendDestination` validates the VIN and request id, builds the JSON body with `encodeBody` and
 * executes the call. It turns a non-2xx status or an undecodable reply into a
 * `TeslaRepositoryException` and checks that a decoded reply names the same VIN. `encodeBody`
 * takes trimmed, length-capped text plus at most one coordinate chosen by
 * `preferredTeslaCoordinate`. It tags that coordinate's system with `teslaWireValue`.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.NavigationJsonCodec
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import org.json.JSONObject

internal class NetworkTeslaNavigationRepository(
    private val client: TeslaApiExecutor
) : TeslaNavigationRepository {

    private companion object {
        const val MAX_DESTINATION_TEXT_LENGTH = 256
        /**
         * Matches exactly 17 uppercase letters or digits, excluding I, O and Q; the input is
         * uppercased first, so lowercase VINs still pass.
         */
        val VIN_PATTERN = Regex("^[A-HJ-NPR-Z0-9]{17}$")
        /**
         * Allows 8 to 128 letters, digits, dots, underscores, colons or hyphens; the request id is
         * not trimmed, so a leading or trailing space fails.
         */
        val REQUEST_ID_PATTERN = Regex("^[A-Za-z0-9._:-]{8,128}$")
    }

    override suspend fun sendDestination(
        vin: String,
        destination: AddressPlace,
        requestId: String
    ): TeslaNavigationSendResult {
        val normalizedVin = vin.trim().uppercase()
        require(normalizedVin.matches(VIN_PATTERN)) { "invalid VIN" }
        require(requestId.matches(REQUEST_ID_PATTERN)) { "invalid request id" }
        val response = client.execute(
            TeslaEndpoints.navigationSend,
            mapOf("request_id" to requestId),
            encodeBody(normalizedVin, destination)
        )
        val decoded = NavigationJsonCodec.decodeSend(response.bodyUtf8)
        // A server reason is only available when decoding failed, because it is read from the
        // Failure case.
        val serverReason = decoded.let { (it as? JsonDecodeResult.Failure)?.serverReason }
        // The error code falls back in order: server reason, then
        // "tesla_navigation_command_failed" for an empty body, then "http_<status>", so a 502 with
        // a non-empty, reasonless body gives "http_502".
        if (response.statusCode !in 200..299) {
            throw TeslaRepositoryException(
                serverReason
                    ?: if (response.bodyUtf8.isEmpty()) "tesla_navigation_command_failed"
                    else "http_${response.statusCode}"
            )
        }
        // Even with a 2xx status, a body that fails to decode throws the generic command-failed
        // code.
        return when (decoded) {
            is JsonDecodeResult.Success -> {
                // The reply must echo the normalized VIN that was sent, otherwise the result is
                // rejected instead of returned.
                if (decoded.value.vin != normalizedVin) {
                    throw TeslaRepositoryException("navigation_response_vin_mismatch")
                }
                TeslaNavigationSendResult(
                    status = decoded.value.status,
                    vin = decoded.value.vin,
                    vehicleName = decoded.value.vehicleName
                )
            }
            is JsonDecodeResult.Failure -> throw TeslaRepositoryException("tesla_navigation_command_failed")
        }
    }

    private fun encodeBody(vin: String, place: AddressPlace): String {
        // Name and address are trimmed and cut to 256 characters; a null address becomes an empty
        // string.
        val name = place.name.trim().take(MAX_DESTINATION_TEXT_LENGTH)
        val address = place.address?.trim().orEmpty().take(MAX_DESTINATION_TEXT_LENGTH)
        val coordinate = place.preferredTeslaCoordinate()
        // At least one field must survive; for example, a blank name, a null address and only a
        // BD09 coordinate fail this check.
        require(name.isNotEmpty() || address.isNotEmpty() || coordinate != null) {
            "destination is empty"
        }
        val destination = JSONObject()
        // Empty fields are left out of the JSON rather than sent as empty strings.
        if (name.isNotEmpty()) destination.put("name", name)
        if (address.isNotEmpty()) destination.put("address", address)
        if (coordinate != null) {
            destination.put(
                "coordinate",
                JSONObject()
                    .put("latitude", coordinate.latitude)
                    .put("longitude", coordinate.longitude)
                    .put("coordinate_type", coordinate.system.teslaWireValue)
            )
        }
        return JSONObject()
            .put("vin", vin)
            .put("destination", destination)
            .toString()
    }

    /**
     * Prefers navigationCoordinate over coordinate and skips invalid or BD09 points, so encodeBody
     * never reaches the BD09 branch of teslaWireValue.
     */
    private fun AddressPlace.preferredTeslaCoordinate(): MapCoordinate? =
        listOfNotNull(navigationCoordinate, coordinate)
            .firstOrNull { it.isValid && it.system != CoordinateSystem.BD09 }

    private val CoordinateSystem.teslaWireValue: String
        get() = when (this) {
            CoordinateSystem.WGS84 -> "wgs84"
            CoordinateSystem.GCJ02 -> "gcj02"
            CoordinateSystem.BD09 ->
                error("BD-09 cannot be sent to the Tesla navigation endpoint")
        }
}
