/*
 * Refreshes app config when shouldWaitForOtherVehicleMapConfig asks for it, then starts a
 * permitted location refresh and waits for it to finish.
 */
package com.telnovel.tesla.app

internal class RefreshLocationJob(private val viewModel: MainViewModel) {
    suspend fun run(vehicleKey: String?) {
        vehicleKey ?: return
        val appConfig = viewModel.appConfigRepository.config.value
        if (
                shouldWaitForOtherVehicleMapConfig(
                        appConfig = appConfig,
                        avpMode = true,
                        dashboardViewActive = false,
                )
        ) {
            viewModel.refreshAppConfig()
        }
        val job = viewModel.refreshLocationIfPermitted() ?: return
        try {
            job.join()
        } finally {
            // Cancelling in finally also stops the refresh job if the caller is cancelled while
            // join is suspended.
            job.cancel()
        }
    }
}
