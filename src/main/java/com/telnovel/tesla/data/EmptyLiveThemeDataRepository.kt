package com.telnovel.tesla.data

import com.telnovel.tesla.model.NavigationSessionSnapshot
import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EmptyLiveThemeDataRepository : ThemeDataRepository {
    /**
     * Marked live, with no vehicle data, no Bluetooth link and every reading absent; the timestamp is
     * taken once at construction and never changes.
     */
    override val themeData: StateFlow<ThemeDataSnapshot> = MutableStateFlow(
        ThemeDataSnapshot(
            PresentationSource.LIVE,
            false,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            emptyNavigation("vehicle"),
            emptyNavigation("phone"),
            NavigationSessionSnapshot(false, false, "", null),
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            Instant.now(),
            null,
        ),
    ).asStateFlow()

    /**
     * Both the vehicle and phone feeds start inactive, with an empty destination and no distance,
     * time or arrival battery.
     */
    private fun emptyNavigation(source: String) = NavigationSnapshot(
        active = false,
        source = source,
        destination = "",
        remainingMeters = null,
        remainingSeconds = null,
        arrivalBatteryPercent = null,
    )
}
