/*
 * Converts an AddressPlace to and from a JSON saved-place record. Encoding picks a coordinate
 * system from the id and writes points as "longitude,latitude" strings with eight decimals.
 * Decoding reverses this and drops records with no usable location or name.
 * keepCountryFromMatchingPoint copies a country code from matching local records into a remote one
 * under a separate key, which decoding reads when the main key is absent.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import org.json.JSONObject
import java.util.Locale

internal object AddressSavedPlaceCodec {
    fun encode(place: AddressPlace): JSONObject {
        // Throws IllegalArgumentException on a blank name or an unusable coordinate.
        require(place.name.isNotBlank() && usableSavedPlaceCoordinate(place.coordinate))
        val rawIdentifier = place.id?.takeIf { it.isNotBlank() }
        // A missing id, or an id starting with "apple", means WGS84; any other id means GCJ02.
        val system = rawIdentifier?.coordinateSystem() ?: CoordinateSystem.WGS84
        val coordinate = CoordinateTransforms.convert(place.coordinate, system)
        // Example: latitude 31.2 and longitude 121.5 give
        // "apple:map-selection:31.20000000,121.50000000", which decode reads back as WGS84.
        val identifier = rawIdentifier ?: String.format(
            Locale.ROOT,
            "apple:map-selection:%.8f,%.8f",
            coordinate.latitude,
            coordinate.longitude,
        )
        // An unusable entrance becomes null, and JSONObject.put with a null value leaves the key
        // out.
        val entrance = place.navigationCoordinate
            ?.takeIf { usableSavedPlaceCoordinate(it) }
            ?.encodeWith(system)
        // Keeps only codes of exactly two uppercase letters.
        val countryCode = coordinate.countryCode
            ?.takeIf { it.matches(countryCodePattern) }
        return JSONObject()
            .put("name", place.name.take(512))
            .put("address", place.address?.take(1024))
            .put("id", identifier.take(512))
            .put("district", place.district?.take(256))
            .put("adcode", place.administrativeCode?.take(64))
            .put("location", coordinate.encodeWith(system))
            .put("entr_location", entrance)
            .put(COUNTRY_CODE, countryCode)
    }

    // Wire format is "longitude,latitude".
    private fun MapCoordinate.encodeWith(system: CoordinateSystem): String {
        val mapsCoordinate = CoordinateTransforms.convert(this, system)
        return String.format(
            Locale.ROOT,
            "%.8f,%.8f",
            mapsCoordinate.longitude,
            mapsCoordinate.latitude,
        )
    }

    fun decode(value: JSONObject?): AddressPlace? {
        value ?: return null
        // A missing id reads as an empty string, which does not start with "apple", so the record
        // decodes as GCJ02.
        val identifier = value.optString("id")
        val sourceCoordinateSystem = identifier.coordinateSystem()
        val countryCode = value.savedCountryCode()
        val coordinate = value.decodeCoordinate(
            "location",
            countryCode,
            sourceCoordinateSystem,
        ) ?: return null
        return AddressPlace(
            identifier,
            value.optString("name").takeIf { it.isNotBlank() } ?: return null,
            value.optString("address").takeIf { it.isNotBlank() },
            coordinate,
            null,
            null,
            value.decodeCoordinate(
                "entr_location",
                null,
                sourceCoordinateSystem,
            ),
            value.optString("district").takeIf { it.isNotBlank() },
            value.optString("adcode").takeIf { it.isNotBlank() },
        )
    }

    private fun JSONObject.decodeCoordinate(
        key: String,
        countryCode: String?,
        sourceCoordinateSystem: CoordinateSystem,
    ): MapCoordinate? {
        // Needs exactly two parts: "121.5,31.2" gives longitude 121.5 and latitude 31.2. A missing
        // key or extra commas yields null.
        val parts = optString(key).split(',')
        if (parts.size != 2) return null
        val longitude = parts[0].toDoubleOrNull() ?: return null
        val latitude = parts[1].toDoubleOrNull() ?: return null
        return MapCoordinate(
            latitude = latitude,
            longitude = longitude,
            system = sourceCoordinateSystem,
            countryCode = countryCode.takeIf { key == "location" },
        ).takeIf { usableSavedPlaceCoordinate(it) }
    }

    fun keepCountryFromMatchingPoint(remote: JSONObject, vararg prior: JSONObject?) {
        // Clears any stale local code first, then stops if the remote record already has its own
        // code.
        remote.remove(LOCAL_COUNTRY_CODE)
        if (remote.has(COUNTRY_CODE)) return
        // The first non-null prior record with a valid code and the same id and location strings
        // wins.
        val countryCode = prior.firstNotNullOfOrNull { local ->
            val code = local?.savedCountryCode() ?: return@firstNotNullOfOrNull null
            code.takeIf {
                local.optString("id") == remote.optString("id") &&
                    local.optString("location") == remote.optString("location")
            }
        }
        // A null code leaves the key absent.
        remote.put(LOCAL_COUNTRY_CODE, countryCode)
    }

    /**
     * If the main key is present but invalid, the result is null and the local key is not
     * consulted.
     */
    private fun JSONObject.savedCountryCode(): String? =
        (opt(if (has(COUNTRY_CODE)) COUNTRY_CODE else LOCAL_COUNTRY_CODE) as? String)
            ?.takeIf { it.matches(countryCodePattern) }

    private const val COUNTRY_CODE = "country_code"
    private const val LOCAL_COUNTRY_CODE = "local_country_code"
    private val countryCodePattern = Regex("[A-Z]{2}")

    private fun String.coordinateSystem(): CoordinateSystem =
        if (startsWith("apple")) CoordinateSystem.WGS84 else CoordinateSystem.GCJ02
}
