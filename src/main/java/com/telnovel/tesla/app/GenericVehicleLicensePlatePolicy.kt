/*
 * Normalizes, validates and serializes vehicle plate numbers for a fixed set of styles.
 * validationMessage first runs normalizedNumber, then checks the result against a per-style
 * pattern, returning a string resource id on failure and null on success. encodeRecord and
 * decodeRecord map a configuration plus a UUID revision to and from JSON: schema 1 holds a typed
 * style and number, and schema 2 holds an image preset. Any malformed or inconsistent stored JSON
 * decodes to a default record.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.R
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object GenericVehicleLicensePlatePolicy {
    /**
     * Kept index-aligned with styleTitleResources, so position i in one list matches position i in
     * the other.
     */
    val styles: List<String> = listOf("cn-blue", "cn-green", "hk", "mo", "custom")
    val styleTitleResources: List<Int> = listOf(
        R.string.generic_plate_style_blue,
        R.string.generic_plate_style_green,
        R.string.generic_plate_style_hong_kong,
        R.string.generic_plate_style_macau,
        R.string.generic_plate_style_custom,
    )

    /**
     * Matches the same characters as isSourceWhitespace, so runs collapsed here are the ones that
     * predicate trims elsewhere.
     */
    private val whitespaceRuns = Regex("[\\p{Z}\\u0009-\\u000D\\u0085]+")

    private fun Char.isSourceWhitespace(): Boolean =
        code in 0x09..0x0d ||
            code == 0x85 ||
            Character.getType(this) in setOf(
                Character.SPACE_SEPARATOR.toInt(),
                Character.LINE_SEPARATOR.toInt(),
                Character.PARAGRAPH_SEPARATOR.toInt(),
            )

    fun normalizedNumber(number: String, style: String): String {
        val source = Normalizer.normalize(number, Normalizer.Form.NFKC)
        // NFKC runs first, so full-width letters and digits become ASCII before trimming and
        // upper-casing.
        val trimmed = source.trim { it.isSourceWhitespace() }
        if (style == "custom") return trimmed

        val upper = trimmed.uppercase(Locale.US)
        return when {
            // Drops every whitespace character and middle dot, e.g. "京 a·12345" becomes "京A12345".
            style.startsWith("cn-") -> upper.filter { it.isSourceWhitespace().not() && it != '·' && it != '•' }
            // Collapses each whitespace run into one space without removing it, so "AB  123"
            // becomes "AB 123".
            style == "hk" -> upper.replace(whitespaceRuns, " ")
            style == "mo" -> {
                val dashes = upper.replace(Regex("[\u2010\u2011\u2013\u2014]"), "-")
                val compact = dashes.filter { !it.isSourceWhitespace() }
                // Inserts dashes only into a fully compact string, e.g. "ma 12 34" becomes
                // "MA1234" and then "MA-12-34"; other shapes pass through and fail validation.
                compact.replace(
                    Regex("^([A-Z]{1,3})([0-9]{2})([0-9]{2})$"),
                    "$1-$2-$3",
                )
            }
            else -> upper
        }
    }

    fun validationMessage(number: String, style: String): Int? {
        if (style !in styles) return R.string.generic_plate_invalid_style
        val normalized = normalizedNumber(number, style)
        // An empty number counts as valid for every known style.
        if (normalized.isEmpty()) return null
        if (style == "custom") {
            val governed = normalized.codePoints().anyMatch {
                Character.getType(it) in setOf(
                    Character.CONTROL.toInt(),
                    Character.FORMAT.toInt(),
                    Character.LINE_SEPARATOR.toInt(),
                    Character.PARAGRAPH_SEPARATOR.toInt(),
                )
            }
            // Custom plates allow at most 16 grapheme clusters and no control or format characters.
            return if (Regex("\\X").findAll(normalized).count() <= 16 && !governed) null else
                R.string.generic_plate_invalid_custom
        }
        // Blue plates take 7 characters and green plates take 8, each a Han character, a letter,
        // then letters or digits; Hong Kong plates allow single inner spaces up to 8 characters.
        val (pattern, message) = when (style) {
            "cn-blue" -> Regex("^\\p{IsHan}[A-Z][A-Z0-9]{5}$") to
                R.string.generic_plate_invalid_blue
            "cn-green" -> Regex("^\\p{IsHan}[A-Z][A-Z0-9]{6}$") to
                R.string.generic_plate_invalid_green
            "hk" -> Regex("^[A-Z0-9](?:[A-Z0-9 ]{0,6}[A-Z0-9])?$") to
                R.string.generic_plate_invalid_hong_kong
            else -> Regex("^[A-Z]{1,3}-[0-9]{2}-[0-9]{2}$") to
                R.string.generic_plate_invalid_macau
        }
        return if (normalized.matches(pattern)) null else message
    }

    fun decodeRecord(
        json: String?,
        presetIdentifiers: Set<String>,
    ): GenericVehiclePlateRecord {
        if (json == null) return GenericVehiclePlateRecord()
        return try {
            val wrapper = JSONObject(json)
            val revision = wrapper.getString("revision")
            // The revision must be in canonical UUID text form, apart from letter case.
            require(UUID.fromString(revision).toString().equals(revision, ignoreCase = true))
            val style = wrapper.getString("style")
            val number = wrapper.getString("number")
            val schema = wrapper.opt("schemaVersion") as? Number
            require(schema?.toDouble() in setOf(1.0, 2.0))
            // The require above guarantees the schema is present and is 1 or 2.
            val configuration = when (schema!!.toInt()) {
                1 -> {
                    require(style in styles && validationMessage(number, style) == null)
                    // The stored number must already be normalized, so the record round-trips
                    // exactly.
                    require(number == normalizedNumber(number, style))
                    // An empty number gives a record with a revision but no configuration.
                    number.takeIf(String::isNotEmpty)?.let {
                        GenericVehiclePlateConfiguration(style, it)
                    }
                }
                2 -> {
                    val preset = wrapper.getString("presetIdentifier")
                    require(style == "image-preset" && number.isEmpty() && preset in presetIdentifiers)
                    GenericVehiclePlateConfiguration.preset(preset)
                }
                else -> error("unsupported_plate_schema")
            }
            GenericVehiclePlateRecord(configuration, revision)
        } catch (e: Throwable) {
            GenericVehiclePlateRecord()
        }
    }

    fun encodeRecord(configuration: GenericVehiclePlateConfiguration?, revision: String): String {
        require(
            UUID.fromString(revision).toString().equals(revision, ignoreCase = true),
        )
        val preset = configuration?.presetIdentifier
        val style = configuration?.style ?: "custom"
        // A null configuration encodes as an empty custom number, which passes validation.
        val number = normalizedNumber(configuration?.number ?: "", style)
        require(preset != null || validationMessage(number, style) == null)
        // A preset always writes schema 2 with style "image-preset" and an empty number, which is
        // the shape decodeRecord expects.
        val schema = if (preset == null) 1 else 2
        return JSONObject()
            .put("schemaVersion", schema)
            .put("style", if (preset == null) style else "image-preset")
            .put("number", if (preset == null) number else "")
            .put("revision", revision).also {
                if (preset != null) it.put("presetIdentifier", preset)
            }.toString()
    }
}
