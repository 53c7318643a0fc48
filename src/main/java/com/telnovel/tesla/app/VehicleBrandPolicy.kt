/*
 * Checks server JSON for the brand and vehicle model catalogs and builds VehicleBrand and
 * OtherVehicleModel lists, throwing at the first broken rule so a catalog is taken whole or not at
 * all. Each artwork URL goes through permittedArtwork. readCachedModels reruns the model checks on
 * a saved file and gives null instead of throwing. seriesModels narrows an accepted list to one
 * model per series.
 */
package com.telnovel.tesla.app

import java.io.File
import java.net.URI
import java.util.Locale
import org.json.JSONObject

internal object VehicleBrandPolicy {
    /**
     * Allows only https on the artwork host with no user info, explicit port, query or fragment,
     * and a path under prefix that ends in .png and has no "..". An explicit :443 fails because
     * the port must be -1, and a string that cannot be parsed gives false instead of throwing.
     */
    fun permittedArtwork(raw: String, prefix: String): Boolean = runCatching {
        val uri = URI(raw)
        uri.scheme == "https" && uri.host == VehicleArtworkCdn && uri.userInfo == null &&
            uri.port == -1 && uri.query == null && uri.fragment == null &&
            uri.path.startsWith(prefix) && uri.path.endsWith(".png") &&
            !uri.path.contains("..")
    }.getOrDefault(false)

    fun decodeBrands(root: JSONObject): List<VehicleBrand> {
        require(root.optBoolean("ok")) { "品牌目录无效" }
        val values = root.getJSONArray("brands")
        require(values.length() in 2..1000)
        val names = mutableSetOf<String>()
        val brands = (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            val id = value.getString("id")
            // The tesla id always takes the name Tesla, whatever the server sends. Names must be
            // unique, and no other id may use Tesla in any letter case, so the final Tesla check
            // really demands an entry with id tesla.
            val name = if (id == "tesla") "Tesla" else value.getString("name")
            require(id.isNotBlank() && name.isNotBlank() && names.add(name))
            require(id == "tesla" || !name.equals("Tesla", ignoreCase = true))
            val logo = value.getString("logoUrl")
            require(permittedArtwork(logo, "/general-images/vehicle-brand-logos/"))
            // A missing, blank or literal "null" value means there is no sport decoration.
            val sport = value.optString("sportDecorationUrl")
                .takeIf { it.isNotBlank() && it != "null" }
            require(
                sport == null || permittedArtwork(
                    sport,
                    "/general-images/vehicle-brand-sport/"
                )
            )
            VehicleBrand(id = id, name = name, logo = logo, sport = sport)
        }
        require(brands.any { it.name == "Tesla" })
        return brands
    }

    fun decodeModels(root: JSONObject, environment: String): List<OtherVehicleModel> {
        // A missing platform or environment counts as matching; only a different value is
        // rejected.
        require(root.optBoolean("ok") && root.getInt("schemaVersion") == 1)
        require(
            root.optString("platform", "android") == "android" &&
                root.optString("environment", environment) == environment
        )
        val values = root.getJSONArray("models")
        require(values.length() in 0..1000 && values.length() == root.getInt("assetCount"))
        val identifiers = mutableSetOf<String>()
        val identifierPattern = Regex("cw-vehicle-[0-9]+-[0-9]+")
        val shaPattern = Regex("[0-9a-f]{64}")
        return (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            val identifier = value.getString("identifier")
            require(identifierPattern.matches(identifier) && identifiers.add(identifier))
            val vehicle = value.getJSONObject("vehicle")
            // The as? String casts turn non-string values into null, so they fail the blank check
            // just like absent ones.
            val display = value.opt("displayName") as? String
            val brand = vehicle.opt("brand") as? String
            val model = vehicle.opt("model") as? String
            require(
                !display.isNullOrBlank() && !brand.isNullOrBlank() && !model.isNullOrBlank()
            )
            val manifest = JSONObject(value.getString("manifestJSON"))
            val avmp = genericVehiclePackage(manifest, identifier)
            val downloadUrl = value.getString("downloadURL")
            // The listed download URL must repeat the manifest's own URL and pass the package URL
            // rule for this identifier, environment and version.
            require(downloadUrl == manifest.getString("downloadURL"))
            require(
                genericVehiclePackageUrlAllowed(
                    downloadUrl,
                    identifier,
                    environment,
                    avmp.version
                )
            )
            require(value.getLong("encryptedByteCount") == avmp.encryptedBytes)
            val preview = value.getString("sidePreviewURL")
            // The preview path must begin with this model's identifier followed by a dash.
            require(permittedArtwork(preview, "/general-images/vehicle-side-previews/$identifier-"))
            val previewSha = value.getString("sidePreviewSHA256")
            require(shaPattern.matches(previewSha))
            OtherVehicleModel(
                identifier,
                display,
                brand,
                model,
                vehicle.optInt("year"),
                preview,
                previewSha,
                manifest
            )
        }
    }

    fun seriesModels(
        models: List<OtherVehicleModel>,
        brand: String,
        selectedId: String?,
        locale: Locale
    ): List<OtherVehicleModel> {
        // Within a series, the selected model wins; otherwise the highest year wins, with ties
        // broken by display name in locale order.
        val fallback = compareByDescending<OtherVehicleModel> { it.year }.thenComparator { a, b ->
            compareVehicleBrandLabels(a.displayName, b.displayName, locale)
        }
        return models.filter { it.brand == brand }.groupBy { it.seriesDisplayName }
            .map { (_, values) ->
                values.firstOrNull { it.identifier == selectedId } ?: values.minWith(fallback)
            }.sortedWith { a, b ->
                compareVehicleBrandLabels(a.seriesDisplayName, b.seriesDisplayName, locale)
            }
    }

    fun readCachedModels(file: File, environment: String): List<OtherVehicleModel>? =
        runCatching {
            val size = file.length()
            // A missing, empty or over 16 MiB file, or any decode failure, yields null. So null
            // means there is no usable cache, while an empty list is a valid empty catalog.
            require(file.isFile && size in 1..16 * 1024 * 1024)
            decodeModels(JSONObject(file.readText()), environment)
        }.getOrNull()
}
