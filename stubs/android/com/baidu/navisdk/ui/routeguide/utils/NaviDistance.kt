// Stand-in for the Baidu navigation SDK's distance formatter.
package com.baidu.navisdk.ui.routeguide.utils

object RGDistanceUtils {
    @JvmStatic fun formatDistance(meters: Int): String =
        if (meters < 1000) "${meters}米" else String.format(java.util.Locale.ROOT, "%.1f公里", meters / 1000.0)
}
