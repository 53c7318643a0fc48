/*
 * Keeps the shown charging-detail frame steady while scrolling. resolve compares each new frame
 * with the last one passed to commit, so without commits it always returns the new frame.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSessionDetail
import java.time.Instant

internal class ChargingDetailPresentation {
    private var presented: Frame? = null

    internal data class Frame(
        val route: AppRoute?,
        val account: ChargingDetailAccount?,
        val sessionId: String,
        val detail: ChargingSessionDetail?,
        val summary: ChargingEvent?,
        val now: Instant,
    ) {
        val event get() = detail?.session ?: summary
    }

    /**
     * Keeps the old frame only while scrolling, and only when it showed active charging and the
     * new frame has an event, the same route instance, an equal non-null account and the same
     * session id ignoring case.
     */
    fun resolve(latest: Frame, scrolling: Boolean): Frame {
        val previous = presented ?: return latest
        if (!scrolling) return latest
        val event = previous.event
        return if (
            event?.charging == true &&
            latest.event != null &&
            latest.route != null &&
            previous.route === latest.route &&
            latest.account != null &&
            previous.account == latest.account &&
            previous.sessionId.equals(latest.sessionId, ignoreCase = true)
        ) {
            previous
        } else {
            latest
        }
    }

    fun commit(frame: Frame) {
        presented = frame
    }
}
