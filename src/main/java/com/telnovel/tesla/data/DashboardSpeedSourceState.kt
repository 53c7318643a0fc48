/*
 * Decides whether Bluetooth or GPS speed is shown. Connection changes and samples feed a counter
 * of fresh updates, and two switch to Bluetooth. Disconnection or data older than the
 * gear-dependent limit resets the counter and falls back to GPS. Callers run expire to catch
 * staleness between samples, and selectedSource maps the choice to a source or HOLD.
 */
package com.telnovel.tesla.data

/**
 * Any other gear, including null, allows 5 s.
 */
internal fun dashboardBluetoothStaleAfterMilliseconds(gear: String?): Long =
    when (gear) {
        "D", "R" -> 2_000L
        else -> 5_000L
    }

/**
 * Chooses between Bluetooth and GPS speed: Bluetooth is used after two fresh
 * updates and dropped when the connection is lost or its data goes stale.
 */
internal class DashboardSpeedSourceState {
    private var ready = false
    private var hasBluetoothData = false
    private var bluetoothUpdatedAtMilliseconds = 0L
    var bluetoothGear: String? = null
        private set
    private var consecutiveFreshUpdates = 0

    var usingBluetooth = false
        private set

    /**
     * Reconnecting while data is still fresh counts as one fresh update.
     */
    fun updateConnection(connected: Boolean, nowMilliseconds: Long) {
        ready = connected
        if (!connected || isBluetoothDataStale(nowMilliseconds)) {
            preferGps()
        } else {
            noteFreshUpdate()
        }
    }

    fun updateSample(
        capturedAtMilliseconds: Long,
        gear: String?,
        hasSpeed: Boolean,
        nowMilliseconds: Long
    ) {
        // Staleness is read before the new timestamp, so a sample reviving stale data counts.
        // Because expire has just reset the counter, such a sample with speed counts twice and
        // switches to Bluetooth at once.
        val alreadyExpired = isBluetoothDataStale(nowMilliseconds)
        expire(nowMilliseconds)
        if (!ready) return
        hasBluetoothData = true
        bluetoothUpdatedAtMilliseconds = capturedAtMilliseconds
        // A null gear keeps the last one, which sets the stale limit.
        gear?.let { bluetoothGear = it }
        if (alreadyExpired && !isBluetoothDataStale(nowMilliseconds)) noteFreshUpdate()
        if (isBluetoothDataStale(nowMilliseconds)) preferGps() else if (hasSpeed) noteFreshUpdate()
    }

    fun expire(nowMilliseconds: Long) {
        if (!ready || isBluetoothDataStale(nowMilliseconds)) preferGps()
    }

    fun bluetoothDataIsFresh(nowMilliseconds: Long): Boolean =
        ready && hasBluetoothData && !isBluetoothDataStale(nowMilliseconds)

    /**
     * No fallback: using Bluetooth without Bluetooth speed gives HOLD, not GPS.
     */
    fun selectedSource(
        hasBluetoothSpeed: Boolean,
        hasGpsSpeed: Boolean
    ) = when {
        usingBluetooth && hasBluetoothSpeed -> DashboardSpeedSource.BLUETOOTH
        !usingBluetooth && hasGpsSpeed -> DashboardSpeedSource.GPS
        else -> DashboardSpeedSource.HOLD
    }

    fun clearMeasurements() {
        preferGps()
        hasBluetoothData = false
        bluetoothUpdatedAtMilliseconds = 0L
        bluetoothGear = null
    }

    fun reset() {
        ready = false
        clearMeasurements()
    }

    private fun isBluetoothDataStale(nowMilliseconds: Long): Boolean {
        if (!hasBluetoothData) return false
        val age = nowMilliseconds - bluetoothUpdatedAtMilliseconds
        // With no data it is never stale; a capture time after now counts as stale.
        return age < 0L || age > dashboardBluetoothStaleAfterMilliseconds(bluetoothGear)
    }

    private fun noteFreshUpdate() {
        // Capped at 3; only reaching 2 matters.
        consecutiveFreshUpdates = (consecutiveFreshUpdates + 1).coerceAtMost(3)
        if (consecutiveFreshUpdates >= 2) usingBluetooth = true
    }

    private fun preferGps() {
        usingBluetooth = false
        consecutiveFreshUpdates = 0
    }
}
