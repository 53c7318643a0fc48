/*
 * Forwards each network-available event into a producer channel as a Unit signal, without
 * suspending the callback thread.
 */
package com.telnovel.tesla.app

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.ProducerScope

internal class DashboardNetworkCallback(
    private val scope: ProducerScope<Unit>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        scope.trySend(Unit)
    }
}
