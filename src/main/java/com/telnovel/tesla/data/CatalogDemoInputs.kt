/*
 * Fixed inputs for a looping demo drive: start time, trip and battery figures, weather, media
 * text, a short straight route, a speed plan, traffic sections, lane images and timed guidance
 * presentations. The timed lists are ordered by an ascending first value that stays within
 * durationSeconds.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.LaneGuidanceSnapshot

internal object CatalogDemoInputs {
    const val startEpochSeconds = 1_789_466_400L
    const val initialBatteryPercent = 70.0
    const val initialTripSeconds = 5_025.0
    const val initialTripKilometers = 118.5
    const val weatherCondition = "clear"
    const val weatherIsNight = false
    const val temperatureCelsius = 26.0
    const val insideTemperatureCelsius = 22.0
    const val destination = "循环演示路线"
    const val mediaTitle = "城市之旅"
    const val mediaArtist = "驾驶演示"
    const val mediaArtwork = "navigation_dashboard_album_preview"
    const val coordinateSystem = "wgs84"
    /**
     * Length of one loop; speedPlan times run from 0 up to this value, and presentations from 0 to
     * 23.5.
     */
    const val durationSeconds = 24.0
    /**
     * First values rise to 1.0 in order and act as the end fraction of each section. The second
     * values are integers from 1 to 4.
     */
    val trafficSections = listOf(0.25 to 1, 0.45 to 2, 0.65 to 3, 0.85 to 4, 1.0 to 1)
    /**
     * Times ascend, and the value at 24.0 equals the one at 0.0 (60.0), so the end of a loop
     * matches its start.
     */
    val speedPlan = listOf(
        0.0 to 60.0, 3.0 to 100.0, 6.0 to 82.0, 10.5 to 0.0,
        14.0 to 60.0, 17.0 to 95.0, 20.0 to 40.0, 24.0 to 60.0,
    )
    val vehicle = CatalogDemoVehicle(1_900.0, 60.0, .012, .55, 1.225, .9, .65, 50.0, .5, 15.0)
    /**
     * The end shares this longitude and lies about 0.00359° further north, which routeDistance
     * puts at roughly 399.3 m.
     */
    val routeStart = 23.120000 to 113.320000
    val routeEnd = 23.123591041134745 to 113.320000
    /**
     * Four lane images with the last two identical, and no lane marked as recommended.
     */
    val laneGuidance = LaneGuidanceSnapshot(
        imageAssetNames = listOf(
            "dashboard-demo-sdk-cb83b98d287e0a5e633f",
            "dashboard-demo-sdk-18566a3a8853d090451f",
            "dashboard-demo-sdk-07c97e5e764d7695d929",
            "dashboard-demo-sdk-07c97e5e764d7695d929",
        ),
        separatorAssetName = "dashboard-demo-sdk-d4d0799806da35c7b985",
        recommendedIndexes = emptyList(),
    )
    /**
     * Ordered by their first value from 0.0 to 23.5, switching between a "right" group and a
     * "left" group at 5, 10, 15 and 20. Neighbouring entries differ in only a few fields.
     */
    val presentations = listOf(
        CatalogDemoPresentation(0.0, "right", 120.0, "广从南路辅路", "前方路口右转", 80, null, true, false, false),
        CatalogDemoPresentation(0.5, "right", 120.0, "广从南路辅路", "前方路口右转", 80, null, true, false, true),
        CatalogDemoPresentation(1.0, "right", 120.0, "广从南路辅路", "前方路口右转", 80, "dashboard-demo-sdk-8308fe13ff9243533023", true, false, true),
        CatalogDemoPresentation(4.0, "right", 120.0, "广从南路辅路", "前方路口右转", 60, null, true, false, true),
        CatalogDemoPresentation(4.5, "right", 120.0, "广从南路辅路", "前方路口右转", 60, null, false, false, true),
        CatalogDemoPresentation(5.0, "left", 100.0, "广从南路", "前方路口左转", 60, null, false, false, false),
        CatalogDemoPresentation(5.5, "left", 100.0, "广从南路", "前方路口左转", 60, null, false, true, false),
        CatalogDemoPresentation(8.0, "left", 100.0, "广从南路", "前方路口左转", 100, null, false, true, false),
        CatalogDemoPresentation(9.5, "left", 100.0, "广从南路", "前方路口左转", 100, null, false, false, false),
        CatalogDemoPresentation(10.0, "right", 120.0, "广从南路辅路", "前方路口右转", 100, null, true, false, false),
        CatalogDemoPresentation(10.5, "right", 120.0, "广从南路辅路", "前方路口右转", 100, null, true, false, true),
        CatalogDemoPresentation(11.0, "right", 120.0, "广从南路辅路", "前方路口右转", 100, "dashboard-demo-sdk-8308fe13ff9243533023", true, false, true),
        CatalogDemoPresentation(12.0, "right", 120.0, "广从南路辅路", "前方路口右转", 40, "dashboard-demo-sdk-8308fe13ff9243533023", true, false, true),
        CatalogDemoPresentation(14.0, "right", 120.0, "广从南路辅路", "前方路口右转", 40, null, true, false, true),
        CatalogDemoPresentation(14.5, "right", 120.0, "广从南路辅路", "前方路口右转", 40, null, false, false, true),
        CatalogDemoPresentation(15.0, "left", 100.0, "广从南路", "前方路口左转", 40, null, false, false, false),
        CatalogDemoPresentation(15.5, "left", 100.0, "广从南路", "前方路口左转", 40, null, false, true, false),
        CatalogDemoPresentation(16.0, "left", 100.0, "广从南路", "前方路口左转", 80, null, false, true, false),
        CatalogDemoPresentation(19.5, "left", 100.0, "广从南路", "前方路口左转", 80, null, false, false, false),
        CatalogDemoPresentation(20.0, "right", 100.0, "广从南路辅路", "前方路口右转", 60, null, true, false, false),
        CatalogDemoPresentation(20.5, "right", 100.0, "广从南路辅路", "前方路口右转", 60, null, true, false, true),
        CatalogDemoPresentation(21.0, "right", 100.0, "广从南路辅路", "前方路口右转", 60, "dashboard-demo-sdk-8308fe13ff9243533023", true, false, true),
        CatalogDemoPresentation(23.0, "right", 100.0, "广从南路辅路", "前方路口右转", 80, null, true, false, true),
        CatalogDemoPresentation(23.5, "right", 100.0, "广从南路辅路", "前方路口右转", 80, null, false, false, true),
    )
}
