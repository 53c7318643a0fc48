/*
 * Polls a BLE-connected vehicle for drive-state samples and hands each one to a callback, with a
 * null sent before the first sample and after the loop ends. A monitor coroutine runs beside the
 * poll loop and, once a second, asks a data watchdog created by the poll loop whether a connection
 * recovery is due, then has the manager run it. The two loops share atomic flags: recovering keeps
 * their recoveries from overlapping and pauses polling, driving selects the watchdog timeout, and
 * pollingCooldownRequired makes the next read wait out the session start cooldown. Pacing state is
 * reused across collect calls for the same VIN and replaced when the VIN changes.
 */
package com.telnovel.tesla.vehicleble

import com.telnovel.tesla.model.VehicleDriveSnapshot
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * BLE telemetry source that polls the vehicle's drive state and passes every
 * [VehicleDriveSnapshot] to the caller; `null` marks the start and the end of a collection.
 */
class VehicleBleDriveDataSource(
    private val manager: VehicleBleManager,
    private val pollIntervalMilliseconds: Long? = null,
    private val retryDelayMilliseconds: Long? = null,
    private val monotonicMilliseconds: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // VIN that the current pacing belongs to; pacingForVin compares against it to decide whether
    // the pace can be reused.
    private var pacingVin: String? = null

    init {
        // Overrides must be positive when given; null means the delay comes from the pace and the
        // manager's recovery strategy.
        pollIntervalMilliseconds?.let { require(it > 0L) }
        retryDelayMilliseconds?.let { require(it > 0L) }
    }

    private var pacing = TeslaBlePollingPace()

    // Synchronized so two collect calls cannot interleave the VIN comparison and the pace
    // replacement.
    @Synchronized
    private fun pacingForVin(vin: String): TeslaBlePollingPace {
        if (pacingVin != vin) {
            pacingVin = vin
            pacing = TeslaBlePollingPace()
        }
        return pacing
    }

    // A fixed retryDelayMilliseconds wins; otherwise the pace derives the backoff from this VIN's
    // recovery strategy.
    private fun retryDelay(pace: TeslaBlePollingPace, vin: String): Long =
        retryDelayMilliseconds ?: pace.timeoutRetryDelay(manager.recoveryStrategy(vin))

    // Suspends until the key is no longer PAIRED, a non-retryable failure occurs, or the caller
    // cancels; the finally block then stops the monitor.
    suspend fun collect(vin: String, onSample: (VehicleDriveSnapshot?) -> Unit) = coroutineScope {
        val canonicalVin = requireCanonicalVin(vin)
        val pace = pacingForVin(canonicalVin)
        val watchdog = AtomicReference<TeslaBleDataWatchdog?>(null)
        val recovering = AtomicBoolean(false)
        // Seeded from the reused pace so the driving timeout applies at once if the vehicle was
        // driving when the last collection ended.
        val driving = AtomicBoolean(pace.isDriving)
        // Starts true so the very first read waits out the cooldown.
        val pollingCooldownRequired = AtomicBoolean(true)
        val monitor = launch {
            while (isActive) {
                delay(1_000L)
                if (recovering.get()) continue
                val strategy = manager.recoveryStrategy(canonicalVin)
                val timeout = if (driving.get()) strategy.watchdogDrivingTimeoutMilliseconds else {
                    strategy.watchdogIdleTimeoutMilliseconds
                }
                val link = manager.linkState.value
                // Staleness is judged only while the link is ready for this VIN; otherwise the
                // poll loop is still waiting for a connection.
                if (link.phase != TeslaBleLinkPhase.READY || link.vin != canonicalVin) continue
                val observer = watchdog.get() ?: continue
                // Claiming the flag atomically keeps this recovery and the poll loop's vcsec_busy
                // reconnect from running together, and makes polling pause.
                if (!recovering.compareAndSet(false, true)) continue
                val level = observer.recovery(
                    monotonicMilliseconds(),
                    timeout,
                    true,
                )
                // No recovery level means nothing to do yet, so the flag is released at once.
                if (level == null) {
                    recovering.set(false)
                    continue
                }
                try {
                    manager.recoverConnection(canonicalVin, level)
                    // Deeper recoveries make the poll loop wait out the session start cooldown.
                    if (level != VehicleBleRecoveryLevel.SOFT_PROBE) pollingCooldownRequired.set(true)
                } catch (cancellation: CancellationException) {
                    // A withTimeout expiry is a CancellationException subclass, so it is filtered
                    // here; real cancellation is rethrown and ends the monitor.
                    if (cancellation is kotlinx.coroutines.TimeoutCancellationException) {
                        // A timed-out recovery attempt must not end the watchdog loop.
                    } else {
                        throw cancellation
                    }
                } catch (ignored: Exception) {
                    // A failed recovery is left to the next watchdog check.
                } finally {
                    // Cleared on every path so the poll loop resumes.
                    recovering.set(false)
                }
            }
        }

        onSample(null)
        // Consecutive vcsec_busy replies, reset after each good sample.
        var vcsecBusyStreak = 0
        try {
            while (isActive) {
                val status = manager.storedKey(canonicalVin)?.pairingStatus
                // A missing key gives a null status, which also ends collection.
                if (status != StoredPairingStatus.PAIRED) break
                // Waits in 100 ms steps until a recovery finishes.
                if (recovering.get()) { delay(100L); continue }
                try {
                    if (manager.state.value != VehiclePairingState.Connected(canonicalVin)) {
                        // Retryable failures keep the wait going; only a connection for this VIN
                        // or a non-retryable failure ends it.
                        val terminal = manager.state.first {
                            it == VehiclePairingState.Connected(canonicalVin) ||
                                (it is VehiclePairingState.Failed && !it.retryable)
                        }
                        if (terminal is VehiclePairingState.Failed) break
                        // A fresh connection waits out the session polling cooldown before reading.
                        pollingCooldownRequired.set(true)
                    }
                    if (pollingCooldownRequired.getAndSet(false)) {
                        delay(manager.recoveryStrategy(canonicalVin).sessionPollingStartCooldownMilliseconds)
                    }
                    // A recovery may have started during the cooldown delay.
                    if (recovering.get()) continue
                    // The watchdog is created at the first read attempt, so its clock starts then
                    // and the monitor has nothing to check before it.
                    if (watchdog.get() == null) {
                        watchdog.compareAndSet(
                            null,
                            TeslaBleDataWatchdog(monotonicMilliseconds()),
                        )
                    }
                    // Inside supervisorScope a failed read does not cancel collect's scope; await
                    // rethrows it to the handlers below.
                    val sample = supervisorScope { async { manager.readDriveState(canonicalVin) }.await() }
                    // Retryable, so a sample for another vehicle leads to the plain backoff
                    // branch.
                    if (sample.vin != canonicalVin) {
                        throw TeslaBleException("ble_vehicle_mismatch", true)
                    }
                    onSample(sample)
                    pace.receivedData(
                        sample.gear,
                        sample.speedKilometersPerHour,
                        monotonicMilliseconds(),
                    )
                    driving.set(pace.isDriving)
                    // Refreshes the watchdog's last-data time so the monitor does not recover a
                    // live link.
                    watchdog.get()?.receivedData(monotonicMilliseconds())
                    vcsecBusyStreak = 0
                    delay(
                        pollIntervalMilliseconds ?: pace.nextPollDelay(
                            manager.recoveryStrategy(canonicalVin),
                            monotonicMilliseconds(),
                        ),
                    )
                } catch (timeout: TimeoutCancellationException) {
                    // A timed-out read is retried after the backoff.
                    delay(retryDelay(pace, canonicalVin))
                } catch (cancellation: CancellationException) {
                    // Rethrows if collect itself is cancelled; a cancellation from inside the read
                    // is retried after the backoff.
                    ensureActive()
                    delay(retryDelay(pace, canonicalVin))
                } catch (error: Exception) {
                    val code = (error as? TeslaBleException)?.reasonCode
                    if (code == "ble_drive_write_stalled" || code == "ble_write_ack_timeout") {
                        // Stalled writes count toward the watchdog's next escalation step.
                        watchdog.get()?.noteRecovery(monotonicMilliseconds())
                    }
                    // Example: replies 1–2 wait 300 ms, replies 3–5 wait 1 s, and the sixth
                    // triggers a reconnect.
                    if (code == "vcsec_busy") {
                        // Repeated busy replies back off first, then escalate to a reconnect.
                        vcsecBusyStreak += 1
                        if (vcsecBusyStreak <= 5) {
                            delay(if (vcsecBusyStreak <= 2) 300L else 1_000L)
                        } else {
                            // If the monitor already holds the flag, this loop backs off instead.
                            if (recovering.compareAndSet(false, true)) {
                                try {
                                    manager.recoverConnection(
                                        canonicalVin,
                                        VehicleBleRecoveryLevel.RECONNECT,
                                    )
                                    pollingCooldownRequired.set(true)
                                } catch (cancellation: CancellationException) {
                                    if (cancellation !is TimeoutCancellationException) throw cancellation
                                } catch (recoveryError: Exception) {
                                    // The loop keeps polling; the watchdog can retry recovery.
                                } finally {
                                    recovering.set(false)
                                }
                                // Reset even when the reconnect failed, so the next reconnect
                                // needs another six busy replies.
                                vcsecBusyStreak = 0
                            } else {
                                delay(retryDelay(pace, canonicalVin))
                            }
                        }
                    } else if (error is TeslaBleException && !error.retryable) {
                        // A non-retryable error ends collection.
                        break
                    } else {
                        delay(retryDelay(pace, canonicalVin))
                    }
                }
            }
        } finally {
            // NonCancellable lets the monitor be stopped and joined even while collect is being
            // cancelled, before the closing null.
            withContext(NonCancellable) { monitor.cancelAndJoin() }
            // The closing null is sent whether the loop ended normally, by error or by
            // cancellation.
            onSample(null)
        }
    }
}
