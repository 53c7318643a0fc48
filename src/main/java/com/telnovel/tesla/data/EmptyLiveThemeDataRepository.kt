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
     * Marked live, not synthetic and not disconnected, with every reading absent; the timestamp is
     * taken once at construction and never changes.
     */
    override val themeData: StateFlow<ThemeDataSnapshot> = MutableStateFlow(
        ThemeDataSnapshot(
            source = PresentationSource.LIVE,
            synthetic = false,
            disconnected = false,
            inside = null,
            vehicleTemperatureCelsius = null,
            externalTemperatureCelsius = null,
            outsideTemperatureCelsius = null,
            weatherBaseline = null,
            insideDetail = null,
            weatherAtmosphere = null,
            lifetimeKilowattHours = null,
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
     * Both the vehicle and phone feeds start unavailable, with an empty destination and no ETA,
     * distance or time.
     */
    private fun emptyNavigation(source: String) = NavigationSnapshot(
        available = false,
        source = source,
        destination = "",
        etaMs = null,
        remainingMeters = null,
        remainingSeconds = null,
    )
}
