/*
 * Turns a bitmap callback into a call to publishJunction. Each call passes the bitmap along with
 * the Ref cells captured when the object was built. Every call forwards the same cells, so values
 * that publishJunction writes into them, such as counters, revisions or the job, are seen by later
 * calls and by any other code holding those cells.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

import com.telnovel.tesla.data.DashboardGuidanceEvent
import com.telnovel.tesla.data.NavigationDetailSampler
import com.telnovel.tesla.model.DrivingRouteCandidate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope

/**
 * Ref wrappers let this callback share mutable locals with the code that built it, instead of
 * holding copies.
 */
internal class JunctionBitmapCallback(
    private val fuzzyRoad: Ref.BooleanRef,
    private val junctionJob: Ref.ObjectRef<Job?>,
    private val junctionRevision: Ref.LongRef,
    private val scope: ProducerScope<DashboardGuidanceEvent>,
    private val retired: Ref.BooleanRef,
    private val stopped: Ref.BooleanRef,
    private val revalidating: Ref.BooleanRef,
    private val reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
    private val artworkCache: Ref.ObjectRef<AndroidDashboardGuidanceArtwork?>,
    private val junctionCaptures: Ref.LongRef,
    private val lastJunctionResult: Ref.ObjectRef<String?>,
    private val lastJunctionLogMillis: Ref.LongRef,
    private val route: DrivingRouteCandidate,
    private val junctionCallbacks: Ref.LongRef,
    private val junctionDeliveryDiagnostics: NavigationDetailSampler,
) : (Bitmap) -> Unit {
    override fun invoke(p1: Bitmap) {
        // The delivered bitmap goes last, after all the captured state.
        publishJunction(
            fuzzyRoad,
            junctionJob,
            junctionRevision,
            scope,
            retired,
            stopped,
            revalidating,
            reroute,
            artworkCache,
            junctionCaptures,
            lastJunctionResult,
            lastJunctionLogMillis,
            route,
            junctionCallbacks,
            junctionDeliveryDiagnostics,
            p1,
        )
    }
}
