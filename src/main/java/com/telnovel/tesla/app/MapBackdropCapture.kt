/*
 * Runs one snapshot capture at a time and keeps only the newest waiting request, so repeated
 * requests are merged into one. request stores the request as pending and posts a capture through
 * postCapture. The capture calls takeSnapshot, whose callback goes through post to complete.
 * complete publishes the frame if its request is still current, then starts any request that
 * arrived in the meantime. cancel drops a request whether it is waiting or being captured.
 */
package com.telnovel.tesla.app

internal class MapBackdropCapture<Frame>(
    private val post: (Runnable) -> Unit,
    private val postCapture: (Runnable) -> Unit,
) {
    class Request<Frame>(
        val isCurrent: () -> Boolean,
        val takeSnapshot: (((Frame?) -> Unit) -> Unit),
        val publish: (Frame) -> Unit,
    )

    private var pending: Request<Frame>? = null
    private var receiver: Request<Frame>? = null
    private var inFlight: Any? = null
    private var scheduled = false

    fun request(request: Request<Frame>) {
        if (!request.isCurrent()) return
        pending = request
        scheduleCapture()
    }

    fun cancel(request: Request<Frame>) {
        if (pending === request) pending = null
        if (receiver === request) receiver = null
    }

    private fun scheduleCapture() {
        // Returns while a capture is posted or running. complete calls this again, so a request
        // stored in the meantime still runs.
        if (scheduled || inFlight != null || pending == null) return

        scheduled = true
        postCapture.invoke(Runnable {
            scheduled = false
            val captureRequest = pending ?: return@Runnable
            pending = null
            if (!captureRequest.isCurrent()) return@Runnable

            // Identifies this capture so results from superseded captures are ignored.
            val ticket = Any()
            inFlight = ticket
            receiver = captureRequest

            val delivered = try {
                captureRequest.takeSnapshot.invoke { frame ->
                    post.invoke(Runnable { complete(ticket, frame) })
                }
                true
            } catch (_: RuntimeException) {
                false
            }
            // If takeSnapshot throws, the ticket completes with no frame, which clears inFlight
            // for the next request.
            if (!delivered) complete(ticket, null)
        })
    }

    private fun complete(ticket: Any, frame: Frame?) {
        if (inFlight !== ticket) return
        inFlight = null

        val completed = receiver
        receiver = null
        if (frame != null && completed?.isCurrent?.invoke() == true) {
            completed.publish.invoke(frame)
        }
        scheduleCapture()
    }
}
