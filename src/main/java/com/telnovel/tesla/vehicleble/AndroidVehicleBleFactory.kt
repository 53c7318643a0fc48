/*
 * Builds a DefaultVehicleBleManager, handing one AndroidVehicleBleKeyStore to both the manager and
 * KotlinTeslaVehicleProtocol, and passing the caller's lambdas through unchanged.
 */
package com.telnovel.tesla.vehicleble

import android.content.Context

/**
 * With all defaults, neither loader yields a strategy, pairing waits 2,500 ms, processing is
 * always allowed, and the profile is null.
 */
fun createAndroidVehicleBleManager(
    context: Context,
    cachedStrategyLoader: (String) -> TeslaBleRecoveryStrategy? = { null },
    pairingSessionDelayMilliseconds: () -> Long = { 2_500L },
    processingAllowed: () -> Boolean = { true },
    teslaProfile: String? = null,
    strategyLoader: suspend (String) -> TeslaBleRecoveryStrategy? = { null }
): DefaultVehicleBleManager {
    // Only the application context reaches the transport and key store, never the passed-in one.
    val applicationContext = context.applicationContext
    val keyStore = AndroidVehicleBleKeyStore(applicationContext, teslaProfile)
    return DefaultVehicleBleManager(
        AndroidTeslaBleTransport(applicationContext, processingAllowed = processingAllowed),
        keyStore,
        KotlinTeslaVehicleProtocol(keyStore),
        diagnostic = ::logVehicleBleDiagnostic,
        strategyLoader = strategyLoader,
        cachedStrategyLoader = cachedStrategyLoader,
        pairingSessionDelayMilliseconds = pairingSessionDelayMilliseconds
    )
}
