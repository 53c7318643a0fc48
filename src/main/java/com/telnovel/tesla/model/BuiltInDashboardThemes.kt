/*
 * Defines the fixed list of built-in dashboard themes, each built through one helper that sets
 * built-in status, VIP access, native rendering and an explicit forced order.
 */
package com.telnovel.tesla.model

object BuiltInDashboardThemes {
    /**
     * Entries run in forcedOrder from 0 to 12; only golden-dunes, neon-terrain, ravine and
     * lightspeed pass fullscreen = true, and the rest keep the false default.
     */
    val all: List<DashboardTheme> = listOf(
        theme("navigation-dashboard", "导航仪表", 0),
        theme("blue-orbit-dashboard", "蓝色星轨", 1),
        theme("red-ring-dashboard", "红色光环", 2),
        theme("lunar-rover", "月球车", 3),
        theme("music-dual-dial-dashboard", "音乐双圆", 4),
        theme("dual-dial-dashboard", "双圆仪表", 5),
        theme("neon-horizon", "霓虹地平线", 6),
        theme("golden-dunes", "金色沙丘", 7, fullscreen = true),
        theme("neon-terrain", "霓虹地形", 8, fullscreen = true),
        theme("ravine", "峡谷", 9, fullscreen = true),
        theme("simple", "简约", 10),
        theme("lightspeed", "光速", 11, fullscreen = true),
        theme("ivory-scale", "象牙刻度", 12)
    )

    /**
     * Renderer and fullscreen have defaults so each entry names only what differs, while access
     * and builtIn are fixed here for every theme.
     */
    private fun theme(
        id: String,
        name: String,
        order: Int,
        renderer: ThemeRenderer = ThemeRenderer.NATIVE,
        fullscreen: Boolean = false
    ): DashboardTheme = DashboardTheme(
        id = id,
        displayName = name,
        renderer = renderer,
        access = ThemeAccess.VIP,
        builtIn = true,
        forcedOrder = order,
        fullscreen = fullscreen
    )
}
