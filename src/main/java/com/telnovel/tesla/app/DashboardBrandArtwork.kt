/*
 * Turns a theme data snapshot into a dashboard vehicle presentation, maps engine RPM onto a 0–1
 * gauge fraction, and draws the brand logo or sport artwork. Both artwork composables go through
 * one private loader that decodes the image off the main thread. Decoded bitmaps are kept in a
 * shared process-wide cache keyed by asset name, so repeated compositions skip decoding.
 */
package com.telnovel.tesla.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Holds at most 16 bitmaps by count, since no size function is supplied; the key is the asset name
 * exactly as passed, before any prefix is added.
 */
private val DashboardBrandBitmapCache = android.util.LruCache<String, android.graphics.Bitmap>(16)

/**
 * Non-finite or negative RPM readings become null rather than being passed on.
 */
internal fun ThemeDataSnapshot.dashboardVehiclePresentation(): DashboardVehiclePresentation =
    DashboardVehiclePresentation(
        batteryDisplayEnabled = vehicleBatteryDisplayEnabled,
        gearDisplayEnabled = vehicleGearDisplayEnabled,
        rpmDisplayEnabled = vehicleRPMDisplayEnabled,
        engineRPM = engineRPM?.takeIf { it.isFinite() && it >= 0.0 },
        brandName = vehicleBrandName,
        logoAssetName = vehicleBrandLogoAssetName,
        sportDecorationAssetName = vehicleBrandSportDecorationAssetName
    )

/**
 * The JVM name keeps this overload's static signature from clashing with the extension above,
 * which compiles to the same parameter list.
 */
@JvmName("dashboardVehiclePresentationOf")
internal fun dashboardVehiclePresentation(snapshot: ThemeDataSnapshot) = snapshot.dashboardVehiclePresentation()

internal fun dashboardRPMProgress(rpm: Double?): Float {
    val value = rpm?.takeIf { it.isFinite() } ?: return 0f
    // Scales against 7,000 RPM and clamps, so 3,500 gives 0.5 and 8,000 gives 1.0.
    return (value / 7_000.0).coerceIn(0.0, 1.0).toFloat()
}

@Composable
internal fun DashboardBrandLogo(
    vehicle: DashboardVehiclePresentation,
    modifier: Modifier = Modifier
) {
    // The logo is drawn only while gear display is off.
    if (!vehicle.gearDisplayEnabled) {
        DashboardBrandArtwork(
            assetName = vehicle.logoAssetName,
            description = vehicle.brandName,
            modifier = modifier
        )
    }
}

@Composable
internal fun DashboardBrandSport(
    vehicle: DashboardVehiclePresentation,
    modifier: Modifier = Modifier
) {
    // Falls back to the logo when no sport asset is set, and is drawn only while battery display
    // is off.
    if (!vehicle.batteryDisplayEnabled) {
        DashboardBrandArtwork(
            assetName = vehicle.sportDecorationAssetName ?: vehicle.logoAssetName,
            description = vehicle.brandName,
            modifier = modifier
        )
    }
}

@Composable
private fun DashboardBrandArtwork(
    assetName: String?,
    description: String?,
    modifier: Modifier
) {
    val context = LocalContext.current.applicationContext
    // Keyed on the asset name, so the load restarts whenever the name changes; the value stays
    // null until decoding finishes.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, assetName) {
        value = if (assetName.isNullOrBlank()) {
            null
        } else {
            withContext(Dispatchers.IO) {
                // Open failures are caught and give null, and so does undecodable data. A null
                // result is not cached, so the next load tries again.
                DashboardBrandBitmapCache.get(assetName)?.asImageBitmap()
                    ?: runCatching {
                        // Absolute paths are read from disk; other names resolve under the vehicle_brands assets.
                        if (assetName.startsWith("/")) {
                            File(assetName).inputStream()
                        } else {
                            context.assets.open(
                                if (assetName.startsWith("vehicle_brands/")) {
                                    assetName
                                } else {
                                    "vehicle_brands/$assetName"
                                }
                            )
                        }.use { BitmapFactory.decodeStream(it) }
                    }.getOrNull()?.also { DashboardBrandBitmapCache.put(assetName, it) }?.asImageBitmap()
            }
        }
    }

    // Nothing is drawn while the bitmap is null.
    bitmap?.let { loadedBitmap ->
        Image(
            bitmap = loadedBitmap,
            contentDescription = description,
            contentScale = ContentScale.Fit,
            modifier = modifier
        )
    }
}
