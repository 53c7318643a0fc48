package com.telnovel.tesla.app

import java.net.URI

import org.json.JSONObject

internal fun genericVehiclePackage(
    manifest: JSONObject,
    identifier: String
): AndroidVehicleModelPackage {
    val avmp = AndroidVehicleModelPackage(manifest, identifier)
    // optBoolean reads a missing flag as false, so the profile must set both flags explicitly.
    require(avmp.profile.optBoolean("genericVehicle") && avmp.profile.optBoolean("directGLB")) { "当前车型缺少 Android 兼容资源" }
    val asset = avmp.profile.getJSONObject("androidExport")
    // The hash must be exactly 64 lowercase hex characters, and uppercase is rejected. A missing
    // androidExport or hash throws instead of returning false.
    require(
        "[a-f0-9]{64}".toRegex().matches(asset.getString("sourceUSDZSHA256")) &&
            !asset.optBoolean("profileTransformBaked")
    ) { "车型转换来源无效" }
    return avmp
}

internal fun genericVehiclePackageUrlAllowed(
    raw: String,
    identifier: String,
    environment: String,
    assetVersion: String? = null
): Boolean = runCatching {
    val url = URI(raw)
    environment in setOf("test", "production") &&
        "cw-vehicle-[0-9]+-[0-9]+".toRegex().matches(identifier) &&
        run {
            val prefix = "/vehicle-models/v3/$environment/android/$identifier/"
            // If the prefix or suffix is absent, the path check below fails. For example,
            // ".../android/cw-vehicle-1-2/v7/model.tfkvehicle" yields version "v7".
            val version = url.path.removePrefix(prefix).removeSuffix("/model.tfkvehicle")
            url.scheme == "https" &&
                url.host == "assets.vehicle-models.example" &&
                url.userInfo == null &&
                url.port == -1 &&
                url.query == null &&
                url.fragment == null &&
                url.path == "$prefix$version/model.tfkvehicle" &&
                "[A-Za-z0-9][A-Za-z0-9_.-]{0,159}".toRegex().matches(version) &&
                (assetVersion == null || version == assetVersion) &&
                !url.path.contains("..") &&
                !url.rawPath.contains('%')
        }
}.getOrDefault(false)
