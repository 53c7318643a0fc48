/*
 * Turns JSON response text into payloads of address suggestions, places, driving routes and
 * reverse-geocoded places. Each public decode function passes a root-object decoder to
 * decodeObject, which produces the JsonDecodeResult. The private decoders read fields through
 * lenient helpers (text, number, integer, array, objects), which turn wrong types, blanks and
 * non-finite numbers into null or empty values rather than errors. Coordinates come from "lon,lat"
 * strings, or from polylines of such pairs separated by semicolons, each tagged with a coordinate
 * system. Suggestions and places are deduplicated by id or by a content key, and coordinate_type
 * is the one field checked strictly.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.AddressSuggestion
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.DrivingRouteStep
import com.telnovel.tesla.model.MapCoordinate
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Holds no state, so every function depends only on its arguments.
 */
internal object AddressJsonCodec {
    fun decodeSuggestions(json: String): JsonDecodeResult<AddressSuggestionPayload> =
        decodeObject(json, AddressJsonCodec::decodeSuggestionsPayload)

    /**
     * Entries without a name are dropped. The others keep a place, which is null when the location
     * is missing or invalid. City prefers cityname over city, and duplicates are removed after
     * mapping.
     */
    private fun decodeSuggestionsPayload(root: JSONObject): AddressSuggestionPayload {
        val suggestions = root.arrayOrEmpty("results")
            .objects()
            .mapNotNull { item ->
                val title = item.text("name") ?: return@mapNotNull null
                AddressSuggestion(
                    item.text("id"),
                    title,
                    item.displayAddress(),
                    item.text("cityname") ?: item.text("city"),
                    decodePlace(item)
                )
            }
        return AddressSuggestionPayload(suggestions.deduplicatedSuggestions())
    }

    fun decodePlaces(json: String): JsonDecodeResult<AddressPlacePayload> =
        decodeObject(json, AddressJsonCodec::decodePlacesPayload)

    /**
     * Unlike a suggestion, a place needs both a name and a valid location to survive, because
     * decodePlace returns null otherwise.
     */
    private fun decodePlacesPayload(root: JSONObject): AddressPlacePayload {
        val places = root.arrayOrEmpty("results")
            .objects()
            .mapNotNull { item -> decodePlace(item) }
            .deduplicatedPlaces()
        return AddressPlacePayload(places)
    }

    fun decodeRoutes(json: String): JsonDecodeResult<DrivingRoutePayload> =
        decodeObject(json, AddressJsonCodec::decodeRoutesPayload)

    /**
     * Provider metadata is read once from the root and copied onto every route.
     */
    private fun decodeRoutesPayload(root: JSONObject): DrivingRoutePayload {
        val providerSource = root.text("source")
        val providerConfigVersion = root.text("provider_config_version")
        val cacheStatus = root.text("cache_status")
        val routesArray = root.arrayOrEmpty("routes")
        // This is lazy, so the root coordinate_type is parsed, and an unknown value fails, only
        // when some route lacks its own coordinate_type. If neither is given, routes default to
        // GCJ02.
        val rootCoordinateSystem by lazy(LazyThreadSafetyMode.NONE) {
            routeCoordinateSystem(root, "$") ?: CoordinateSystem.GCJ02
        }
        // The fallback index counts only object entries; the error path uses the raw array position.
        var routeIndex = 0
        val routes = buildList {
            for (arrayIndex in 0 until routesArray.length()) {
                val route = routesArray.optJSONObject(arrayIndex) ?: continue
                val coordinateSystem =
                    routeCoordinateSystem(route, "$.routes[$arrayIndex]") ?: rootCoordinateSystem
                // For routes [obj, 5, obj], the second object gets fallback index 1 but reports
                // errors at $.routes[2].
                val currentIndex = routeIndex
                routeIndex += 1
                // A route rejected by decodeRoute has already used up its fallback index, so the
                // fallback indices of kept routes can have gaps.
                decodeRoute(
                    item = route,
                    fallbackIndex = currentIndex,
                    providerSource = providerSource,
                    providerConfigVersion = providerConfigVersion,
                    cacheStatus = cacheStatus,
                    coordinateSystem = coordinateSystem
                )?.let { add(it) }
            }
        }
        return DrivingRoutePayload(routes)
    }

    /**
     * The coordinate comes from the caller, not from the JSON. The payload is null when neither
     * displayName nor formattedAddress has text. City is taken only when it is a non-blank string,
     * whereas text() would also accept a number.
     */
    fun decodeReverseGeocode(json: String, coordinate: MapCoordinate): JsonDecodeResult<AddressPlace?> =
        decodeObject(json) { root ->
            val title = root.text("displayName") ?: root.text("formattedAddress") ?: return@decodeObject null
            AddressPlace(
                id = null,
                name = title,
                address = title,
                coordinate = coordinate,
                category = null,
                distanceMeters = null,
                cityName = (root.opt("city") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            )
        }

    /**
     * Returns null without a name or a parseable, valid location; every other field is optional.
     */
    private fun decodePlace(item: JSONObject): AddressPlace? {
        val title = item.text("name") ?: return null
        val location = parseLonLat(item.text("location"), CoordinateSystem.GCJ02) ?: return null
        // Negative distances become null. The district fallback joins pname, cityname and adname
        // after removing exact repeats, so "X", "X", "Y" gives "XY".
        return AddressPlace(
            id = item.text("id") ?: item.text("uid"),
            name = title,
            address = item.displayAddress(),
            coordinate = location,
            category = item.text("type"),
            distanceMeters = item.number("distance")?.takeIf { it >= 0 },
            navigationCoordinate = item.text("entr_location")?.let { parseLonLat(it, CoordinateSystem.GCJ02) },
            district = item.text("district") ?: listOfNotNull(
                item.text("pname"),
                item.text("cityname"),
                item.text("adname")
            ).distinct().joinToString("").ifEmpty { null },
            administrativeCode = item.text("adcode"),
            parkingPriceText = item.firstNestedText(
                "parking_price",
                "parkingPrice",
                "parking_fee",
                "parkingFee",
                "price"
            ),
            parkingAvailabilityText = item.firstNestedText(
                "parking_availability_text",
                "parkingAvailabilityText",
                "parking_status",
                "parkingStatus",
                "availability"
            ),
            chargingSummaryText = item.firstNestedText(
                "charging_summary",
                "chargingSummary",
                "charging_summary_text"
            ),
            imageUrl = item.firstImageUrl()
        )
    }

    /**
     * A route without a non-negative distance and duration is dropped. Its index comes from a
     * whole, non-negative index field, or else from the caller's fallback. The index is joined to
     * the provider source to form the id, so source "src" and index 2 give "src:2".
     */
    private fun decodeRoute(
        item: JSONObject,
        fallbackIndex: Int,
        providerSource: String?,
        providerConfigVersion: String?,
        cacheStatus: String?,
        coordinateSystem: CoordinateSystem
    ): DrivingRouteCandidate? {
        val distance = item.number("distance")?.takeIf { it >= 0 } ?: return null
        val duration = item.number("duration")?.takeIf { it >= 0 } ?: return null
        val path = item.text("polyline")
        val index = item.integer("index")?.takeIf { it >= 0 } ?: fallbackIndex
        // Steps are numbered by their position among the object entries of steps. Each step's
        // points use the route's coordinate system.
        val steps = item.array("steps").objects().mapIndexed { stepIndex, step ->
            DrivingRouteStep(
                index = stepIndex,
                instruction = step.text("instruction"),
                hudText = step.text("hud_text"),
                road = step.text("road"),
                distanceMeters = step.number("distance")?.takeIf { it >= 0 },
                durationSeconds = step.number("duration")?.takeIf { it >= 0 },
                action = step.text("action"),
                assistantAction = step.text("assistant_action"),
                maneuverType = step.text("maneuver_type"),
                points = parsePolyline(step.text("polyline"), coordinateSystem)
            )
        }
        // When the route polyline is missing or yields no valid points, the step polylines are
        // joined and consecutive repeats removed. A point that ends one step and starts the next
        // then appears once.
        val parsedPoints = parsePolyline(path, coordinateSystem).ifEmpty {
            steps.flatMap { it.points }.deduplicated()
        }
        return DrivingRouteCandidate(
            id = "$providerSource:$index",
            distanceMeters = distance,
            durationSeconds = duration,
            tollYuan = item.number("tolls")?.takeIf { it >= 0 },
            trafficLights = item.integer("traffic_lights")?.takeIf { it >= 0 },
            encodedPolyline = path,
            strategy = item.text("strategy"),
            tollDistanceMeters = item.number("toll_distance")?.takeIf { it >= 0 },
            restriction = item.text("restriction"),
            coordinateSystem = coordinateSystem,
            points = parsedPoints,
            steps = steps,
            provider = providerSource,
            providerConfigVersion = providerConfigVersion,
            cacheStatus = cacheStatus
        )
    }

    /**
     * Returns null when the key is absent, so the caller can fall back. Matching ignores case, so
     * "WGS84" and "wgs84" both give WGS84. Any other value fails at path.coordinate_type.
     */
    private fun routeCoordinateSystem(item: JSONObject, path: String): CoordinateSystem? {
        if (!item.has("coordinate_type")) return null
        return when (item.requiredString("coordinate_type", path).lowercase()) {
            "gcj-02", "gcj02", "gcj02ll" -> CoordinateSystem.GCJ02
            "wgs-84", "wgs84", "wgs84ll" -> CoordinateSystem.WGS84
            "bd-09", "bd09", "bd09ll" -> CoordinateSystem.BD09
            else -> fail(JsonDecodeReason.UNKNOWN_ENUM_VALUE, "$path.coordinate_type")
        }
    }

    /**
     * A null or empty value yields an empty list. Pairs that fail to parse are skipped rather than
     * failing the whole polyline, so "1,2;bad;3,4" keeps two points.
     */
    private fun parsePolyline(value: String?, coordinateSystem: CoordinateSystem): List<MapCoordinate> =
        value.orEmpty().split(';').mapNotNull { pair ->
            parseLonLat(pair, coordinateSystem)
        }.deduplicated()

    /**
     * Input order is longitude then latitude, so "116.4,39.9" gives latitude 39.9 and longitude
     * 116.4. A wrong part count, a non-number, or a coordinate whose isValid is false gives null.
     */
    private fun parseLonLat(value: String?, coordinateSystem: CoordinateSystem): MapCoordinate? {
        val values = value?.split(',')?.map { it.trim() } ?: return null
        if (values.size != 2) return null
        val longitude = values[0].toDoubleOrNull() ?: return null
        val latitude = values[1].toDoubleOrNull() ?: return null
        return MapCoordinate(latitude, longitude, coordinateSystem).takeIf { it.isValid }
    }

    /**
     * Prefixes the district unless the address already starts with it. District "West" with
     * address "West Rd" stays "West Rd", while address "Main St" becomes "WestMain St". Without an
     * address, the district alone is returned.
     */
    private fun JSONObject.displayAddress(): String? {
        val address = text("address")
        val district = text("district") ?: listOfNotNull(
            text("pname"),
            text("cityname"),
            text("adname")
        ).distinct().joinToString("").ifEmpty { null }
        return when {
            address == null -> district
            district == null || address.startsWith(district) -> address
            else -> district + address
        }
    }

    /**
     * Searches this object, to a limited depth, for the first non-blank string or any number. At
     * each object the given keys are tried first, then the nested containers business, biz_ext,
     * detail, parking and charging, and arrays are scanned in order. The root is depth 0, so
     * business.parking_fee (depth 2) is found but business.detail.price (depth 3) is not.
     */
    private fun JSONObject.firstNestedText(vararg keys: String): String? {
        fun visit(value: Any?, depth: Int): String? {
            if (depth > 2 || value == null || value == JSONObject.NULL) return null
            when (value) {
                is String -> return value.trim().takeIf { it.isNotEmpty() }
                is Number -> return value.toString()
                is JSONObject -> {
                    keys.firstNotNullOfOrNull { key -> visit(value.opt(key), depth + 1) }?.let { return it }
                    listOf("business", "biz_ext", "detail", "parking", "charging").firstNotNullOfOrNull { key ->
                        visit(value.opt(key), depth + 1)
                    }?.let { return it }
                }
                is JSONArray -> {
                    for (index in 0 until value.length()) {
                        visit(value.opt(index), depth + 1)?.let { return it }
                    }
                }
            }
            return null
        }
        return visit(this, 0)
    }

    private fun JSONObject.firstImageUrl(): String? {
        fun visit(value: Any?, depth: Int): String? {
            if (depth > 3 || value == null || value == JSONObject.NULL) return null
            when (value) {
                is String -> return value.trim().takeIf { it.startsWith("https://") || it.startsWith("http://") }
                is JSONObject -> {
                    listOf("url", "photo_url", "image_url", "photos", "images").firstNotNullOfOrNull { key ->
                        visit(value.opt(key), depth + 1)
                    }?.let { return it }
                }
                is JSONArray -> {
                    for (index in 0 until value.length()) {
                        visit(value.opt(index), depth + 1)?.let { return it }
                    }
                }
            }
            return null
        }
        return visit(this, 0)
    }

    /**
     * Keys on a non-blank id, or else on title|subtitle; distinctBy keeps the first entry for each
     * key.
     */
    private fun List<AddressSuggestion>.deduplicatedSuggestions(): List<AddressSuggestion> =
        distinctBy { suggestion -> suggestion.id?.takeIf { it.isNotBlank() } ?: "${suggestion.title}|${suggestion.subtitle}" }

    /**
     * Without a non-blank id, two places match only on an identical name and exact coordinates.
     */
    private fun List<AddressPlace>.deduplicatedPlaces(): List<AddressPlace> =
        distinctBy { place ->
            place.id?.takeIf { it.isNotBlank() }
                ?: "${place.name}|${place.coordinate.latitude}|${place.coordinate.longitude}"
        }

    /**
     * Skips entries that are not objects.
     */
    private fun JSONArray.objects(): List<JSONObject> = buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { add(it) }
        }
    }

    /**
     * A missing or non-array value gives an empty array, so step parsing needs no null checks.
     */
    private fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()

    /**
     * Blank strings become null and numbers become their toString text. Other types, including
     * JSONObject.NULL and booleans, give null.
     */
    private fun JSONObject.text(key: String): String? =
        when (val value = opt(key)) {
            is String -> value.trim().takeIf { it.isNotEmpty() }
            is Number -> value.toString()
            else -> null
        }

    /**
     * Numeric strings with surrounding spaces, such as " 12.5 ", are accepted.
     */
    private fun JSONObject.number(key: String): Double? {
        val value = when (val raw = opt(key)) {
            is Number -> raw.toDouble()
            is String -> raw.trim().toDoubleOrNull()
            else -> null
        }
        // Rejects NaN and infinite values.
        return value?.takeIf { abs(it) <= Double.MAX_VALUE }
    }

    /**
     * Accepts only whole values that fit in Int. 3.0 gives 3, and 3.5 fails the comparison. 1e10
     * saturates to Int.MAX_VALUE, differs from the parsed double, and gives null.
     */
    private fun JSONObject.integer(key: String): Int? {
        val value = number(key) ?: return null
        val whole = value.toInt()
        return whole.takeIf { value == it.toDouble() }
    }

    /**
     * Removes only consecutive duplicates with exactly equal latitude and longitude, so A, A, B, A
     * becomes A, B, A. The coordinate system is not compared.
     */
    private fun List<MapCoordinate>.deduplicated(): List<MapCoordinate> =
        fold(mutableListOf()) { result, coordinate ->
            if (result.lastOrNull()?.let { it.latitude == coordinate.latitude && it.longitude == coordinate.longitude } != true) {
                result.add(coordinate)
            }
            result
        }
}
