/*
 * Caches lane bitmaps through the shared artwork cache and then recycles them. It then sends a
 * Lanes event: a snapshot when every check passes, otherwise Lanes(null) to clear stale lanes.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

import com.telnovel.tesla.data.DashboardGuidanceEvent
import com.telnovel.tesla.model.LaneGuidanceSnapshot

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun publishLanes(
    bitmaps: List<Bitmap?>,
    fuzzyRoad: Ref.BooleanRef,
    revision: Long,
    laneRevision: Ref.LongRef,
    scope: ProducerScope<DashboardGuidanceEvent>,
    names: List<String>,
    retired: Ref.BooleanRef,
    artworkCache: Ref.ObjectRef<AndroidDashboardGuidanceArtwork?>,
    stopped: Ref.BooleanRef,
    revalidating: Ref.BooleanRef,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
) {
    // A null bitmap makes requireNotNull throw, and a missing cache yields null entries.
    val artworkRevisions = try {
        bitmaps.map { bitmap -> artworkCache.element?.cache(requireNotNull(bitmap)) }
    } finally {
        // Runs even if caching throws, so the bitmaps cannot be used after this.
        bitmaps.filterNotNull().forEach(Bitmap::recycle)
    }
    if (!canPublishGuidance(retired, stopped, revalidating, reroute) ||
        fuzzyRoad.element ||
        revision != laneRevision.element ||
        artworkRevisions.any { it == null }
    ) {
        // A newer revision owns the display, so an outdated call must not clear it.
        if (!retired.element && revision == laneRevision.element) {
            scope.trySend(DashboardGuidanceEvent.Lanes(null))
        }
        return
    }
    scope.trySend(
        DashboardGuidanceEvent.Lanes(
            LaneGuidanceSnapshot(imageAssetNames = names, imageFilePaths = artworkRevisions.filterNotNull()),
        ),
    )
}
