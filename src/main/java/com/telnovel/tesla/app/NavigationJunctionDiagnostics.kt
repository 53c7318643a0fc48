/*
 * Forwards junction diagnostic records to a NavigationDetailSampler backed by
 * AndroidNavigationDiagnostics, stamping each record with the monotonic elapsed-realtime clock.
 */
package com.telnovel.tesla.app

import android.os.SystemClock
import com.telnovel.tesla.data.NavigationDetailSampler

internal class NavigationJunctionDiagnostics {
    private val sampler = NavigationDetailSampler(AndroidNavigationDiagnostics)

    fun record(stage: String, fields: Map<String, Any?>) {
        sampler.record(stage, fields, SystemClock.elapsedRealtime())
    }
}
