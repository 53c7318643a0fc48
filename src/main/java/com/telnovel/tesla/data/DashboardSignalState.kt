/*
 * Holds turn-signal states fed by partial patches and full baselines. revision orders the two, and
 * a baseline is applied only if nothing changed since it was requested. expire drops stale states
 * without advancing revision.
 */
package com.telnovel.tesla.data

import java.time.Instant

/**
 * Holds the latest turn-signal states; they expire two minutes after their last
 * update. Every accepted change advances the revision.
 */
internal class DashboardSignalState {
    var leftActive: Boolean? = null
        private set
    var rightActive: Boolean? = null
        private set
    private var updatedAt: Instant? = null
    var revision = 0L
        private set

    /**
     * A key present with a null value sets that side to unknown; a patch naming neither key
     * changes nothing, not even revision.
     */
    fun applyPatch(patch: Map<String, Boolean?>, receivedAt: Instant) {
        if (!patch.containsKey("leftTurnSignalActive") &&
            !patch.containsKey("rightTurnSignalActive")
        ) return
        if (patch.containsKey("leftTurnSignalActive")) leftActive = patch["leftTurnSignalActive"]
        if (patch.containsKey("rightTurnSignalActive")) {
            rightActive = patch["rightTurnSignalActive"]
        }
        updatedAt = receivedAt
        revision += 1
    }

    fun applyBaseline(
        left: Boolean?,
        right: Boolean?,
        receivedAt: Instant,
        requestRevision: Long
    ) {
        // A patch or reset since the request moved revision, so the older baseline is discarded.
        if (requestRevision != revision) return
        leftActive = left
        rightActive = right
        updatedAt = receivedAt
        revision += 1
    }

    fun expire(now: Instant) {
        val timestamp = updatedAt ?: return
        val age = now.toEpochMilli() - timestamp.toEpochMilli()
        // A negative age, from a timestamp after now, also clears.
        if (age !in 0L..120_000L) {
            leftActive = null
            rightActive = null
            updatedAt = null
        }
    }

    /**
     * Advancing revision also rejects any baseline still in flight.
     */
    fun reset() {
        leftActive = null
        rightActive = null
        updatedAt = null
        revision += 1
    }
}
