/*
 * Plays demo dashboard data into themeData while at least one subscription is held. The first
 * subscribe starts a coroutine that publishes, every 333 ms, the demo frame for the monotonic time
 * since start. Releasing the last subscription cancels it and restores the preview snapshot. The
 * counters and the job are guarded by lock, and generation marks which playback loop may still
 * publish.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class DashboardDemoDataRepository(
  private val scope: CoroutineScope,
  private val monotonicNanos: () -> Long = System::nanoTime,
) : ThemeDataRepository {
  private val lock = Any()
  private val mutableThemeData = MutableStateFlow(DashboardDemoSnapshots.previewDefault)
  override val themeData: StateFlow<ThemeDataSnapshot> = mutableThemeData.asStateFlow()
  private var consumers = 0
  /**
   * Incremented when playback starts and when it stops; a loop publishes only while this matches
   * the value it captured at start.
   */
  private var generation = 0L
  private var playbackJob: Job? = null

  fun subscribe(): ThemeDataSubscription =
    synchronized(lock) {
      consumers += 1
      if (consumers == 1) {
        generation += 1
        val owner = generation
        val started = monotonicNanos()
        // Publishes the first frame at once rather than after the first 333 ms delay.
        mutableThemeData.value = DashboardDemoSnapshots.at(0.0)
        playbackJob =
          scope.launch {
            while (isActive) {
              delay(333)
              synchronized(lock) {
                // A newer playback generation supersedes this one.
                if (consumers > 0 && generation == owner) {
                  // Monotonic nanoseconds to seconds, never negative: 1 500 000 000 ns → 1.5 s.
                  val elapsed = (monotonicNanos() - started).coerceAtLeast(0L) / 1_000_000_000.0
                  mutableThemeData.value = DashboardDemoSnapshots.at(elapsed)
                }
              }
            }
          }
      }
      // The per-subscription flag makes release idempotent: a second call does not decrement
      // consumers again.
      var released = false
      ThemeDataSubscription {
        synchronized(lock) {
          if (!released) {
            released = true
            consumers -= 1
            if (consumers == 0) {
              // Bumping generation keeps a loop that already passed its delay and is waiting on
              // the lock from overwriting the restored preview.
              generation += 1
              playbackJob?.cancel()
              playbackJob = null
              mutableThemeData.value = DashboardDemoSnapshots.previewDefault
            }
          }
        }
      }
    }
}
