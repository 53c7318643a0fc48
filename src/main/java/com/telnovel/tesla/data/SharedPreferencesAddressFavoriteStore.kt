/*
 * Keeps a list of favorite places in shared preferences as one JSON array string, and mirrors that
 * list in a state flow that observers read. The add, remove and reload methods are synchronized.
 * Add and remove build a new list and pass it to persist, which writes the JSON and then publishes
 * the list. Read decodes the stored JSON when the store is built and again on reload. Entries are
 * deduplicated by a key made from the place id, or else from name, address and coordinates, and
 * both writing and reading cap the list at 100 entries.
 */
package com.telnovel.tesla.data

import android.content.Context
import android.content.SharedPreferences

import com.telnovel.tesla.model.AddressFavorite
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate

import java.time.Instant
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesAddressFavoriteStore(
    context: Context,
    storageName: String = "maodou_android_address_favorites",
) : AddressFavoriteStore {
    private val preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE)
    /**
     * Property initializers run in order, so preferences already exists here and the flow starts
     * with the stored list before any method is called.
     */
    private val mutableFavorites = MutableStateFlow(read())
    override val favorites = mutableFavorites.asStateFlow()

    @Synchronized override fun reload() { mutableFavorites.value = read() }

    /**
     * The new entry goes to the front with a fresh id and the current time. Any stored entry with
     * the same key is removed first, so re-adding a place moves it to the front under a new local
     * id. With 100 stored entries and a new key, take drops the last one.
     */
    @Synchronized override fun add(place: AddressPlace) {
        require(place.name.isNotBlank()) { "favorite name is required" }
        require(place.coordinate.latitude in -90.0..90.0) { "invalid latitude" }
        require(place.coordinate.longitude in -180.0..180.0) { "invalid longitude" }
        val key = favoriteKey(place)
        val next = mutableFavorites.value.filterNot { favoriteKey(it.place) == key }
        persist((listOf(AddressFavorite(UUID.randomUUID().toString(), place, Instant.now())) + next).take(MAX_FAVORITES))
    }

    /**
     * A blank id returns without writing anything. An id that matches nothing still rewrites the
     * unchanged list.
     */
    @Synchronized override fun remove(localId: String) {
        if (localId.isBlank()) return
        persist(mutableFavorites.value.filterNot { it.localId == localId })
    }

    private fun persist(value: List<AddressFavorite>) {
        val array = JSONArray()
        value.forEach { item ->
            val place = item.place
            array.put(
                JSONObject()
                    .put("local_id", item.localId)
                    .put("created_at", item.createdAt.toString())
                    .put("id", place.id)
                    .put("name", place.name)
                    .put("address", place.address)
                    .put("latitude", place.coordinate.latitude)
                    .put("longitude", place.coordinate.longitude)
                    .put("coordinate_system", place.coordinate.system.name)
                    .put("country_code", place.coordinate.countryCode)
                    .put("category", place.category)
                    .put("distance_meters", place.distanceMeters)
                    .put("navigation_latitude", place.navigationCoordinate?.latitude)
                    .put("navigation_longitude", place.navigationCoordinate?.longitude)
                    .put("navigation_coordinate_system", place.navigationCoordinate?.system?.name)
                    .put("district", place.district)
                    .put("administrative_code", place.administrativeCode)
                    .put("parking_price_text", place.parkingPriceText)
                    .put("parking_availability_text", place.parkingAvailabilityText)
                    .put("charging_summary_text", place.chargingSummaryText)
                    .put("image_url", place.imageUrl),
            )
        }
        // apply finishes the disk write in the background, while the flow is updated right away,
        // so observers can see the new list before it is stored.
        preferences.edit().putString(KEY_ITEMS, array.toString()).apply()
        mutableFavorites.value = value
    }

    /**
     * A missing key gives an empty list, and any parse failure also yields an empty list instead
     * of throwing. Non-object elements and entries that fail decode are skipped. Only the first
     * 100 array positions are examined, so skipped entries leave the result shorter than 100.
     */
    private fun read(): List<AddressFavorite> {
        val raw = preferences.getString(KEY_ITEMS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                repeat(minOf(array.length(), MAX_FAVORITES)) { index ->
                    val item = array.optJSONObject(index) ?: return@repeat
                    item.decode()?.let(::add)
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Returns null when the local id or name is missing, or when latitude or longitude is absent,
     * non-finite or out of range. The navigation coordinate is kept only if its latitude,
     * longitude and system all parse and the coordinate passes isValid. A missing or unparsable
     * created_at becomes the epoch, and an unknown coordinate system falls back to WGS84.
     */
    private fun JSONObject.decode(): AddressFavorite? {
        val localId = stringOrNull("local_id") ?: return null
        val name = stringOrNull("name") ?: return null
        val latitude = optDouble("latitude", Double.NaN).takeIf { it.isFinite() && it in -90.0..90.0 } ?: return null
        val longitude = optDouble("longitude", Double.NaN).takeIf { it.isFinite() && it in -180.0..180.0 } ?: return null
        val navigation = run {
            val navigationLatitude = numberOrNull("navigation_latitude")
            val navigationLongitude = numberOrNull("navigation_longitude")
            val navigationSystem = stringOrNull("navigation_coordinate_system")?.let { runCatching { CoordinateSystem.valueOf(it) }.getOrNull() }
            if (navigationLatitude == null || navigationLongitude == null || navigationSystem == null) null else {
                MapCoordinate(navigationLatitude, navigationLongitude, navigationSystem).takeIf(MapCoordinate::isValid)
            }
        }
        return AddressFavorite(
            localId = localId,
            createdAt = stringOrNull("created_at")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.EPOCH,
            place = AddressPlace(
                id = stringOrNull("id"),
                name = name,
                address = stringOrNull("address"),
                coordinate = MapCoordinate(latitude, longitude, runCatching { CoordinateSystem.valueOf(stringOrNull("coordinate_system") ?: "") }.getOrDefault(CoordinateSystem.WGS84), stringOrNull("country_code")),
                category = stringOrNull("category"),
                distanceMeters = numberOrNull("distance_meters"),
                navigationCoordinate = navigation,
                district = stringOrNull("district"),
                administrativeCode = stringOrNull("administrative_code"),
                parkingPriceText = stringOrNull("parking_price_text"),
                parkingAvailabilityText = stringOrNull("parking_availability_text"),
                chargingSummaryText = stringOrNull("charging_summary_text"),
                imageUrl = stringOrNull("image_url"),
            ),
        )
    }

    /**
     * An absent key, a JSON null or a whitespace-only value gives null. Any other value is
     * converted with toString and trimmed, so a number stored under a text key comes back as its
     * text.
     */
    private fun JSONObject.stringOrNull(key: String) = opt(key).takeIf { it != JSONObject.NULL }?.toString()?.trim()?.takeIf(String::isNotEmpty)
    /**
     * An absent key, a JSON null, a non-numeric value (which optDouble turns into NaN) or an
     * infinite value all give null.
     */
    private fun JSONObject.numberOrNull(key: String): Double? = takeIf { it.has(key) && !it.isNull(key) }?.optDouble(key, Double.NaN)?.takeIf(Double::isFinite)

    private companion object {
        const val KEY_ITEMS = "favorites_v1"
        const val MAX_FAVORITES = 100
    }
}

/**
 * Uses the same key as add, so a place without an id matches a favorite whose name and address are
 * equal after trimming and whose coordinates agree to six decimals.
 */
fun List<AddressFavorite>.matchingFavorite(place: AddressPlace): AddressFavorite? {
    val key = favoriteKey(place)
    return firstOrNull { favoriteKey(it.place) == key }
}

// Uses the place id when present, otherwise name, address and rounded coordinates.
private fun favoriteKey(place: AddressPlace): String = place.id?.takeIf(String::isNotBlank) ?: listOf(
    place.name.trim(),
    place.address.orEmpty().trim(),
    String.format(Locale.ROOT, "%.6f", place.coordinate.latitude),
    String.format(Locale.ROOT, "%.6f", place.coordinate.longitude),
).joinToString("|")
