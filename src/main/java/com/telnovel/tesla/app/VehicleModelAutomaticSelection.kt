/*
 * Picks a vehicle model identifier from a VIN, an optional factory configuration and profiles
 * decoded from versioned JSON, and maps paint names to colour values. automaticVehicleModel
 * settles the family, tries a wheel match, and otherwise derives a generation from the VIN model
 * year and a preferred identifier, falling back to looser matches. Option strings are compared
 * only after normalizeVehicleOption lowercases them and drops every character that is not a letter
 * or digit.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleFactoryConfiguration
import org.json.JSONObject
import java.util.Locale

fun decodeAutomaticVehicleProfiles(json: String): List<AutomaticVehicleProfile> {
    val root = JSONObject(json)
    // Any schema version other than 1 throws IllegalArgumentException, and a missing or mistyped
    // key throws JSONException, so one bad profile fails the whole decode.
    require(root.getInt("schemaVersion") == 1)
    val profiles = root.getJSONArray("profiles")
    return List(profiles.length()) { index ->
        val profile = profiles.getJSONObject(index)
        val aliases = profile.getJSONArray("aliases")
        AutomaticVehicleProfile(
            identifier = profile.getString("identifier"),
            family = profile.getString("family"),
            generation = profile.getString("generation"),
            performance = profile.getBoolean("performance"),
            wheel = profile.getString("wheel"),
            aliases = List(aliases.length(), aliases::getString),
        )
    }
}

fun automaticVehicleModel(
    vin: String,
    configuration: VehicleFactoryConfiguration?,
    profiles: List<AutomaticVehicleProfile>,
): String? {
    // A configuration for a different VIN yields null instead of falling back to the VIN-only
    // rules.
    if (configuration != null && configuration.vin != vin) return null
    // carType wins when it names a family; otherwise the fourth VIN character decides, even in
    // lower case, and anything but 3 or Y returns null.
    val family = configuration?.carType?.let(::vehicleFamily) ?: when (vin.uppercase(Locale.ROOT).getOrNull(3)) {
        '3' -> "model3"
        'Y' -> "modely"
        else -> return null
    }
    val candidates = profiles.filter { it.family == family }
    if (candidates.isEmpty()) return null
    val trim = normalizeVehicleOption(configuration?.trimBadging)
    val performancePackage = normalizeVehicleOption(configuration?.performancePackage)
    // Example: trim "P74D" normalizes to "p74d" and counts as performance, "Premium" does not, and
    // a package of "Base" or "None" is ignored.
    val performance = trim.startsWith("p") && !trim.startsWith("premium") ||
        trim.contains("performance") ||
        performancePackage.isNotEmpty() && performancePackage !in setOf("base", "none")
    val wheel = normalizeVehicleOption(configuration?.wheelType)
    if (wheel.isNotEmpty()) {
        val wheelMatches = candidates.filter { profile ->
            (profile.aliases + profile.wheel).any { normalizeVehicleOption(it) == wheel }
        }
        (wheelMatches.firstOrNull { it.performance == performance } ?: wheelMatches.firstOrNull())
            ?.let { return it.identifier }
    }
    val year = vehicleModelYear(vin)
    // An unknown year character gives year 0, which lands on legacy.
    val generation = when {
        family == "model3" && year >= 2024 -> "2024"
        family == "modely" && year >= 2025 -> "2025"
        else -> "legacy"
    }
    val identifier = when {
        family == "model3" && generation == "legacy" -> "model3-legacy-pinwheel-18"
        family == "model3" && performance -> "model3-2024-performance-wishbone-19"
        family == "model3" -> "model3-2024-base-glider-18"
        generation == "legacy" -> "modely-legacy-gemini-19"
        performance -> "modely-2025-performance-arachnid-v2-21"
        else -> "modely-2025-premium-crossflow-19"
    }
    // candidates is non-empty here, so first() cannot throw; the order is exact identifier, then
    // same generation, then the family's first profile.
    return (candidates.firstOrNull { it.identifier == identifier }
        ?: candidates.firstOrNull { it.generation == generation }
        ?: candidates.first()).identifier
}

private fun normalizeVehicleOption(option: String?): String =
    (option ?: "").lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

private fun vehicleFamily(type: String): String? {
    val normalized = normalizeVehicleOption(type)
    return when {
        normalized == "3" -> "model3"
        normalized == "y" -> "modely"
        "model3" in normalized -> "model3"
        "modely" in normalized -> "modely"
        else -> null
    }
}

// The tenth VIN character encodes the model year, counted from 2017.
private fun vehicleModelYear(vin: String): Int {
    val year = "HJKLMNPRSTVWXY123456789"
    return year.indexOf(vin.uppercase(Locale.ROOT).getOrNull(9) ?: ' ').let {
        // A VIN shorter than ten characters or a character outside the table gives 0.
        if (it < 0) 0 else it + 2017
    }
}

/**
 * "Pearl White" matches after normalizing to "pearlwhite"; null or unknown names return null.
 */
fun factoryVehiclePaint(exteriorColor: String?): Long? =
    when (normalizeVehicleOption(exteriorColor)) {
        "stealthgrey", "stealthgray", "midnightsilver",
        "midnightsilvermetallic" -> 0xFF36363F
        "ultrared", "red", "redmulticoat" -> 0xFFA70000
        "marineblue", "deepblue", "deepbluemetallic" -> 0xFF09234F
        "solidblack", "black", "diamondblack" -> 0xFF151515
        "pearlwhite", "white", "pearlwhitemulticoat" -> 0xFFF2F2F2
        "quicksilver" -> 0xFFC7C7C7
        else -> null
    }
