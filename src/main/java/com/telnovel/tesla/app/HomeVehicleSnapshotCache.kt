package com.telnovel.tesla.app

/**
 * Returns the last captured frame only while the snapshot key is identical.
 */
class HomeVehicleSnapshotCache<Frame> {
    private var key: HomeVehicleSnapshotKey? = null
    private var frame: Frame? = null

    internal fun frameFor(value: HomeVehicleSnapshotKey): Frame? =
        frame?.takeIf { key == value }

    /**
     * A null capture is ignored, so the existing key and frame stay paired.
     */
    internal fun rememberFrame(value: HomeVehicleSnapshotKey, captured: Frame?) {
        captured ?: return
        key = value
        frame = captured
    }
}
