/*
 * Keeps a short list of recently chosen address places as one JSON array string in
 * SharedPreferences and exposes it as a StateFlow. The list is read once when the store is built.
 * After that, record, remove and clear each work from the current flow value, build a new list and
 * hand it to persist, which writes the JSON and then publishes the list. Both record and
 * mergeAddressHistoryPlaces put the newest place first, drop entries with the same historyIdentity
 * and keep at most 10.
 */
package com.telnovel.tesla.data

import android.content.Context

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate

import java.util.Locale

import kotlin.math.min

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesAddressSearchHistoryStore(
    context: Context,
) : AddressSearchHistoryStore {
    /**
     * The application context is used, so the store keeps no reference to the context it was
     * given.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "maodou_android_address_search_history",
        Context.MODE_PRIVATE,
    )
    /**
     * The first value is loaded synchronously here, so the first collector already sees the stored
     * history.
     */
    private val mutablePlaces = MutableStateFlow(read())

    override val places: StateFlow<List<AddressPlace>> = mutablePlaces.asStateFlow()

    @Synchronized
    override fun record(place: AddressPlace) {
        // Places with a blank name or an invalid coordinate are ignored, so neither the list nor
        // storage changes.
        if (place.name.isBlank() || !place.coordinate.isValid) return
        persist(mergeAddressHistoryPlaces(mutablePlaces.value, place))
    }

    @Synchronized
    override fun remove(place: AddressPlace) {
        // Every entry sharing this identity is dropped: the same non-blank id, or else the same
        // name, address and rounded coordinates.
        val identity = place.historyIdentity()
        persist(mutablePlaces.value.filterNot { it.historyIdentity() == identity })
    }

    @Synchronized
    override fun clear() {
        persist(emptyList())
    }

    private fun read(): List<AddressPlace> {
        // Malformed or non-array JSON makes JSONArray throw, and the whole history then loads as
        // empty.
        return runCatching {
            val array = JSONArray(preferences.getString(KEY_ITEMS, "[]"))
            buildList<AddressPlace> {
                // Only the first MAX_ITEMS slots are examined, so unreadable entries lower the
                // count: ten stored slots with one bad entry give nine places.
                for (index in 0 until min(array.length(), MAX_ITEMS)) {
                    val item = array.optJSONObject(index) ?: continue
                    val place = item.toPlaceOrNull() ?: continue
                    // Skip entries whose identity is already present.
                    if (none { it.historyIdentity() == place.historyIdentity() }) add(place)
                }
            }
        }.getOrElse { emptyList() }
    }

    private fun persist(places: List<AddressPlace>) {
        val array = JSONArray()
        places.forEach { array.put(it.toJson()) }
        // apply() writes to disk in the background, so the flow updates before the write has
        // finished.
        preferences.edit().putString(KEY_ITEMS, array.toString()).apply()
        mutablePlaces.value = places
    }

    /**
     * org.json drops a key when put with a null value, so a missing navigation coordinate leaves
     * no navigation keys, and the has() checks on read then fail.
     */
    private fun AddressPlace.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("address", address)
            .put("latitude", coordinate.latitude)
            .put("longitude", coordinate.longitude)
            .put("coordinateSystem", coordinate.system.name)
            .put("countryCode", coordinate.countryCode)
            .put("category", category)
            .put("distanceMeters", distanceMeters)
            .put("navigationLatitude", navigationCoordinate?.latitude)
            .put("navigationLongitude", navigationCoordinate?.longitude)
            .put("navigationCoordinateSystem", navigationCoordinate?.system?.name)
            .put("district", district)
            .put("administrativeCode", administrativeCode)
            .put("parkingPriceText", parkingPriceText)
            .put("parkingAvailabilityText", parkingAvailabilityText)
            .put("chargingSummaryText", chargingSummaryText)
            .put("imageUrl", imageUrl)
    }

    /**
     * Returns null when the name is blank, the coordinate system name is unknown, or the
     * coordinate fails isValid; a missing latitude or longitude becomes NaN before that check.
     */
    private fun JSONObject.toPlaceOrNull(): AddressPlace? {
        val name = optString("name").trim().takeIf { value -> value.isNotEmpty() } ?: return null
        val latitude = optDouble("latitude", Double.NaN)
        val longitude = optDouble("longitude", Double.NaN)
        val coordinateSystem = enumValueOrNull<CoordinateSystem>(optString("coordinateSystem")) ?: return null
        val coordinate = MapCoordinate(
            latitude = latitude,
            longitude = longitude,
            system = coordinateSystem,
            countryCode = nullableString("countryCode"),
        )
        if (!coordinate.isValid) return null
        // A navigation coordinate is rebuilt only when both of its keys exist. Its system falls
        // back to the main coordinate's system, and an invalid result is dropped to null.
        val navigationCoordinate = if (has("navigationLatitude") && has("navigationLongitude")) {
            MapCoordinate(
                latitude = optDouble("navigationLatitude", Double.NaN),
                longitude = optDouble("navigationLongitude", Double.NaN),
                system = enumValueOrNull<CoordinateSystem>(optString("navigationCoordinateSystem")) ?: coordinate.system,
            ).takeIf { it.isValid }
        } else {
            null
        }
        return AddressPlace(
            id = nullableString("id"),
            name = name,
            address = nullableString("address"),
            coordinate = coordinate,
            category = nullableString("category"),
            distanceMeters = optDouble("distanceMeters", Double.NaN).takeIf { it.isFinite() },
            navigationCoordinate = navigationCoordinate,
            district = nullableString("district"),
            administrativeCode = nullableString("administrativeCode"),
            parkingPriceText = nullableString("parkingPriceText"),
            parkingAvailabilityText = nullableString("parkingAvailabilityText"),
            chargingSummaryText = nullableString("chargingSummaryText"),
            imageUrl = nullableString("imageUrl"),
        )
    }

    private fun JSONObject.nullableString(key: String): String? {
        // optString yields an empty string for a missing key, so missing, empty and
        // whitespace-only values all become null.
        return optString(key).trim().takeIf { value -> value.isNotEmpty() }
    }

    private inline fun <reified T : Enum<T>> enumValueOrNull(value: String): T? {
        // Names must match exactly, including case; an unknown name gives null instead of
        // throwing.
        return enumValues<T>().firstOrNull { it.name == value }
    }

    private companion object {
        const val KEY_ITEMS = "places_v2"
        const val MAX_ITEMS = 10
    }
}

/**
 * Example: with current [A, B, C] and B selected, the result is [B, A, C], still capped at 10.
 */
fun mergeAddressHistoryPlaces(
    current: List<AddressPlace>,
    selected: AddressPlace,
): List<AddressPlace> {
    val identity = selected.historyIdentity()
    return listOf(selected)
        .plus(current.filterNot { it.historyIdentity() == identity })
        .take(10)
}

fun AddressPlace.historyIdentity(): String {
    // A blank id falls back to a composite key. The coordinates are formatted to six decimals in
    // Locale.ROOT, so the separator is always "." on every device. For example, name Cafe, no
    // address, longitude 121.5 and latitude 31.2 give "Cafe||121.500000,31.200000".
    return id?.takeIf { it.isNotBlank() }
        ?: "$name|${address.orEmpty()}|${"%.6f".format(Locale.ROOT, coordinate.longitude)},${"%.6f".format(Locale.ROOT, coordinate.latitude)}"
}
