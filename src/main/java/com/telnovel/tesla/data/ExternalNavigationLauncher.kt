/*
 * Opens a route to a named coordinate in an installed map app. launch validates the target and
 * asks resolveLaunchIntent for a handler. resolveLaunchIntent builds a provider-specific
 * ACTION_VIEW intent with buildIntent and returns it only if some activity can take it; launch
 * then starts that intent in a new task. availableProviders and isAvailable reuse the same
 * resolution with a fixed sample target. For AMAP the coordinate is converted to GCJ02, and for
 * GOOGLE_MAPS and SYSTEM to WGS84; BAIDU gets it unconverted with its system named in coord_type.
 */
package com.telnovel.tesla.data

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import java.util.Locale

class ExternalNavigationLauncher(private val context: Context) {
    /**
     * Keeps enum declaration order, so the result is a filtered AMAP, BAIDU, GOOGLE_MAPS, SYSTEM
     * sequence.
     */
    fun availableProviders(): List<ExternalNavigationProvider> =
        ExternalNavigationProvider.entries.filter(::isAvailable)

    /**
     * Probes with SAMPLE_TARGET, so availability can be checked before any real destination
     * exists.
     */
    fun isAvailable(provider: ExternalNavigationProvider): Boolean {
        return resolveLaunchIntent(provider, SAMPLE_TARGET) != null
    }

    fun launch(
        provider: ExternalNavigationProvider,
        target: ExternalNavigationTarget
    ): ExternalNavigationLaunchResult {
        // Invalid input throws IllegalArgumentException instead of producing a Failed result.
        require(target.coordinate.isValid) { "invalid navigation coordinate" }
        require(target.name.isNotBlank()) { "navigation target name is required" }
        // A null here means no usable handler, so nothing is started and NotInstalled is returned.
        val intent = resolveLaunchIntent(provider, target)
            ?: return ExternalNavigationLaunchResult.NotInstalled
        return try {
            // The context need not be an Activity, and starting an activity from a non-Activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ExternalNavigationLaunchResult.Launched
        } catch (_: ActivityNotFoundException) {
            ExternalNavigationLaunchResult.NotInstalled
        } catch (_: SecurityException) {
            ExternalNavigationLaunchResult.Failed("navigation_launch_rejected")
        }
    }

    /**
     * Each named provider is pinned to one package, so a single resolveActivity check is enough.
     * SYSTEM is implicit and needs the full handler list below.
     */
    private fun resolveLaunchIntent(
        provider: ExternalNavigationProvider,
        target: ExternalNavigationTarget
    ): Intent? {
        val intent = buildIntent(provider, target)
        if (provider != ExternalNavigationProvider.SYSTEM) {
            return intent.takeIf {
                it.resolveActivity(context.packageManager) != null
            }
        }
        // Split handlers into this app / the Tesla app (excluded) and external map apps.
        val candidates = context.packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        ).mapNotNull { candidate ->
            candidate.activityInfo?.let { ComponentName(it.packageName, it.name) }
        }
            .distinct()
            .partition { component ->
                component.packageName == context.packageName ||
                    component.packageName == TESLA_PACKAGE
            }
        // distinct stops one component being counted twice. The first list holds components from
        // this app and TESLA_PACKAGE, the second everything else.
        val (teslaComponents, externalComponents) = candidates
        // Example: if this app, TESLA_PACKAGE and two map apps all match, two external components
        // remain, so a chooser is built that hides the two excluded ones via
        // EXTRA_EXCLUDE_COMPONENTS.
        return when (externalComponents.size) {
            // Only excluded handlers, or none at all, leaves nothing to offer; launch reports this
            // as NotInstalled.
            0 -> null
            // A single external handler becomes the explicit component, so no chooser is shown.
            1 -> intent.apply { component = externalComponents.single() }
            else -> Intent.createChooser(intent, "选择导航地图").putExtra(
                Intent.EXTRA_EXCLUDE_COMPONENTS,
                teslaComponents.toTypedArray()
            )
        }
    }

    /**
     * The three named providers are pinned with setPackage. The SYSTEM intent is left implicit so
     * that any geo handler can match.
     */
    private fun buildIntent(
        provider: ExternalNavigationProvider,
        target: ExternalNavigationTarget
    ): Intent =
        when (provider) {
            ExternalNavigationProvider.AMAP -> {
                // dlat and dlon carry the converted GCJ02 values; t is 2 when walking and 0
                // otherwise.
                val targetAmap = CoordinateTransforms.convert(
                    target.coordinate,
                    CoordinateSystem.GCJ02
                )
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.Builder()
                        .scheme("androidamap")
                        .authority("route")
                        .appendQueryParameter("sourceApplication", "毛豆仪表盘")
                        .appendQueryParameter("dname", target.name)
                        .appendQueryParameter("dlat", targetAmap.latitude.fixed())
                        .appendQueryParameter("dlon", targetAmap.longitude.fixed())
                        .appendQueryParameter("dev", "0")
                        .appendQueryParameter("t", if (target.walking) "2" else "0")
                        .build()
                ).setPackage(AMAP_PACKAGE)
            }
            ExternalNavigationProvider.BAIDU -> {
                // The name is embedded after name: inside the destination value, and
                // appendQueryParameter encodes the whole value. origin is a fixed text, and a BD09
                // coordinate goes out with coord_type bd09ll.
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.Builder()
                        .scheme("baidumap")
                        .authority("map")
                        .path("/direction")
                        .appendQueryParameter("origin", "我的位置")
                        .appendQueryParameter(
                            "destination",
                            "latlng:${target.coordinate.latitude.fixed()}," +
                                "${target.coordinate.longitude.fixed()}|" +
                                "name:${target.name}"
                        )
                        .appendQueryParameter("coord_type", target.coordinate.system.wireValue)
                        .appendQueryParameter("mode", if (target.walking) "walking" else "driving")
                        .appendQueryParameter("src", "andr.${context.packageName}")
                        .build()
                ).setPackage(BAIDU_PACKAGE)
            }
            ExternalNavigationProvider.GOOGLE_MAPS -> {
                val targetGoogle = CoordinateTransforms.convert(
                    target.coordinate,
                    CoordinateSystem.WGS84
                )
                // The string is parsed as-is: q carries lat,lng and mode is w for walking or d
                // otherwise.
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "google.navigation:q=${targetGoogle.latitude.fixed()}," +
                            "${targetGoogle.longitude.fixed()}&mode=" +
                            if (target.walking) "w" else "d"
                    )
                ).setPackage(GOOGLE_MAPS_PACKAGE)
            }
            ExternalNavigationProvider.SYSTEM -> {
                val targetSystem = CoordinateTransforms.convert(
                    target.coordinate,
                    CoordinateSystem.WGS84
                )
                // Example: the sample target yields 30.27408500,120.15507000(name), and Uri.encode
                // then percent-encodes it as a single q value.
                val label = "${targetSystem.latitude.fixed()}," +
                    "${targetSystem.longitude.fixed()}(${target.name})"
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=${Uri.encode(label)}")
                )
            }
        }.apply {
            // Only named-provider intents get CATEGORY_BROWSABLE; the geo intent is resolved
            // without it.
            if (provider != ExternalNavigationProvider.SYSTEM) {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
        }

    private companion object {
        const val AMAP_PACKAGE = "com.autonavi.minimap"
        const val BAIDU_PACKAGE = "com.baidu.BaiduMap"
        const val GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps"
        const val TESLA_PACKAGE = "com.teslamotors.tesla"
        /**
         * A valid WGS84 coordinate used only for probing; walking keeps its default of true.
         */
        val SAMPLE_TARGET = ExternalNavigationTarget(
            coordinate = MapCoordinate(30.274085, 120.155070, CoordinateSystem.WGS84),
            name = "车辆位置"
        )
    }
}

/**
 * Baidu coord_type values. The when is exhaustive, so adding a CoordinateSystem forces a new case
 * here.
 */
private val CoordinateSystem.wireValue: String
    get() = when (this) {
        CoordinateSystem.WGS84 -> "wgs84"
        CoordinateSystem.GCJ02 -> "gcj02"
        CoordinateSystem.BD09 -> "bd09ll"
    }

/**
 * Locale.ROOT keeps a dot as the decimal separator, because a comma locale would corrupt the
 * lat,lng pairs; for example, 120.15507 becomes 120.15507000.
 */
private fun Double.fixed(): String =
    String.format(Locale.ROOT, "%.8f", this)
