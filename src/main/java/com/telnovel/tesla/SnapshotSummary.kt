/*
 * Returns the user id, the session generation, and a flag that is true only when selection is
 * non-null and isTesla is false.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.VehicleBrandSelection
import com.telnovel.tesla.data.PhoneAccountSnapshot

internal fun snapshotSummary(
    snapshot: PhoneAccountSnapshot,
    selection: VehicleBrandSelection?,
): Triple<String?, Long, Boolean> = Triple(
    snapshot.userId,
    snapshot.sessionGeneration,
    selection?.isTesla == false,
)
