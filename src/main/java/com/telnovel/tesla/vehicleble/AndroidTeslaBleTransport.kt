/*
 * Keeps one Bluetooth LE GATT link to a single vehicle, identified by VIN, and carries framed byte
 * payloads over it. A connect call raises a generation counter, then a worker Handler either
 * connects straight to a remembered address or scans for the advertisement name derived from the
 * VIN. GATT callbacks then find the service, enable notifications with a descriptor write,
 * negotiate the MTU and publish READY. All state sits under one lock, and every delayed timeout
 * carries the generation and a link-attempt token, so callbacks and timers from superseded
 * attempts return without effect. Outgoing frames go through a bounded queue and are written one
 * acknowledged chunk at a time, while incoming notifications feed a frame decoder whose frames are
 * emitted on a shared flow.
 */
package com.telnovel.tesla.vehicleble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Single-device Android BLE GATT transport for the Tesla vehicle-command service. */
@SuppressLint("MissingPermission")
class AndroidTeslaBleTransport(
    context: Context,
    private val processingAllowed: () -> Boolean = { true },
) : TeslaBleTransport, AutoCloseable {
    // The application context is used for receiver registration, permission checks and
    // connectGatt, so the transport does not hold on to the caller's context.
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    // Every posted step runs on this thread: scan and connect starts, write pumping, timeouts,
    // retries and stall probes. cancelTimeoutsLocked empties its whole queue, and close quits it.
    private val workerThread = HandlerThread("TeslaBleGatt").apply { start() }
    private val handler = Handler(workerThread.looper)
    // Guards every mutable field below. Public methods, GATT and scan callbacks, and each posted
    // runnable take it before reading or changing state.
    private val lock = Any()
    private val decoder = TeslaBleFrameDecoder()
    private val mutableState = MutableStateFlow(TeslaBleLinkState())
    override val state: StateFlow<TeslaBleLinkState> = mutableState.asStateFlow()
    // Frames are emitted with tryEmit, so once 16 frames are buffered for a slow collector,
    // further frames are dropped and logged as delivered=false instead of suspending the GATT
    // callback.
    private val mutableIncomingFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 16)
    override val incomingFrames: SharedFlow<ByteArray> = mutableIncomingFrames.asSharedFlow()

    private var closed = false
    // Raised by connect, disconnect and close. Posted runnables and PendingWrite capture it, and
    // anything carrying an older value is ignored or cancelled.
    private var generation = 0
    // When false, failures end in FAILED rather than a scheduled retry. The one exception is a
    // connect timeout on the preferred address while a connect call is still waiting.
    private var automaticReconnect = true
    // Set by disconnect and close and cleared by connect. While set, retries, availability-driven
    // restarts and foreground restarts are all suppressed.
    private var manualDisconnect = false
    // Selects between an unfiltered scan, direct connect and the short timeouts (foreground) and a
    // name-filtered scan, autoConnect and no scan or connect timeout (background).
    private var foreground = true
    private var targetVin: String? = null
    private var targetLocalName: String? = null
    // Address tried with a direct connect before any scan. Every retry clears it, so the next
    // attempt always scans.
    private var preferredAddress: String? = null
    private var reconnectAttempt = 0
    // Set while a retry runnable is pending, so a second failure cannot stack another retry. It is
    // cleared when the retry runs, on final failure, and when timeouts are cancelled.
    private var retryScheduled = false
    // Raised at each scan start, GATT connect, retry, final failure and timeout cancellation. Scan
    // callbacks and timers holding an older token do nothing. The value set by connectGattLocked
    // is published as connectionAttemptId.
    private var linkAttemptToken = 0
    // Awaited by connect. It completes when setup reaches READY, fails on final failure,
    // replacement, disconnect or close, and stays pending across retries.
    private var connectionDeferred: CompletableDeferred<Unit>? = null
    private var activeGatt: BluetoothGatt? = null
    private var activeScanCallback: ScanCallback? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    // The single frame currently being written chunk by chunk. Queued frames start only after it
    // is completed or failed.
    private var activeWrite: PendingWrite? = null
    private val writeQueue = ArrayDeque<PendingWrite>()
    // Starts at 23 and is reset to 23 whenever the GATT is closed. onMtuChanged only replaces it
    // with a successful value from 23 through 517.
    private var negotiatedMtu = 23
    // True from the MTU request until its callback or fallback timeout. While it is set, the
    // discovery timeout and repeated descriptor-write callbacks are ignored, because the MTU step
    // has its own timeout.
    private var mtuRequestPending = false
    // Raised on each chunk sent, each write ack and each write teardown. A chunk's ack timeout
    // fires only if the token is still the one taken when that chunk was sent.
    private var writeAckToken = 0
    // Counts discovery timeouts for the current VIN and sets the growing retry delay. While it is
    // non-zero, connect ignores the preferred address. READY resets it.
    private var consecutiveGattTimeouts = 0
    // scanResultCount and the three sets below only feed the scan diagnostics and are cleared at
    // each scan start.
    private var scanResultCount = 0
    private val scanDevices = mutableSetOf<String>()
    private val scanTeslaDevices = mutableSetOf<String>()
    private val scanTeslaServiceDevices = mutableSetOf<String>()

    private var strategy = TeslaBleRecoveryStrategy()
    // Adapter on/off broadcasts re-evaluate availability, which can fail an active link or restart
    // a wanted one.
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) refreshAvailability()
        }
    }

    init {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag is required. The receiver is exported so the system's
            // adapter-state broadcast reaches it.
            appContext.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(bluetoothReceiver, filter)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // A connect with success status moves to DISCOVERING_GATT and starts discovery guarded by
        // a timeout. A disconnect tears down link state and either closes (manual) or retries. Any
        // other failing status retries with the status in the code.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            synchronized(lock) {
                // Callbacks can still arrive for a GATT that was closed or replaced. Such objects
                // are closed again and otherwise ignored.
                if (gatt != activeGatt) {
                    gatt.close()
                    return
                }
                diagnostic("gatt_connection_state status=$status newState=$newState")
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    mutableState.value = mutableState.value.copy(phase = TeslaBleLinkPhase.DISCOVERING_GATT)
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    if (!gatt.discoverServices()) {
                        retryOrFailLocked("gatt_discovery_start_failed", generation)
                    } else {
                        // The timeout captures generation and token, so it cannot fire against a
                        // later attempt.
                        val attempt = generation
                        val token = linkAttemptToken
                        handler.postDelayed(
                            {
                                synchronized(lock) {
                                    // This fires only if discovery is still running and MTU
                                    // negotiation has not begun. Once the descriptor write
                                    // succeeds, the MTU step's own fallback timeout takes over.
                                    if (attempt == generation &&
                                        token == linkAttemptToken &&
                                        mutableState.value.phase == TeslaBleLinkPhase.DISCOVERING_GATT &&
                                        !mtuRequestPending
                                    ) {
                                        retryOrFailLocked("gatt_discovery_timeout", attempt)
                                    }
                                }
                            },
                            if (foreground) GATT_TIMEOUT_MILLIS else BACKGROUND_GATT_TIMEOUT_MILLIS,
                        )
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Pending writes fail as retryable and the decoder is cleared, so a partly
                    // received frame is never joined to bytes from the next link.
                    failWritesLocked("ble_disconnected", true)
                    writeCharacteristic = null
                    notifyCharacteristic = null
                    decoder.clear()
                    if (manualDisconnect) {
                        closeGattLocked()
                    } else {
                        retryOrFailLocked("ble_disconnected_$status", generation)
                    }
                } else if (status != BluetoothGatt.GATT_SUCCESS) {
                    retryOrFailLocked("ble_connect_failed_$status", generation)
                }
            }
        }

        // Checks the service, both characteristics and their properties, enables local
        // notification delivery and then writes the notification descriptor. The next setup step
        // continues in onDescriptorWrite.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            synchronized(lock) {
                if (gatt != activeGatt) return
                diagnostic("gatt_services_discovered status=$status count=${gatt.services.size}")
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failLocked("gatt_service_discovery_failed_$status", true)
                    return
                }
                // A missing service is reported as retryable. Missing characteristics, missing
                // descriptor and unsupported properties are reported as not retryable, so they end
                // the link even with automatic reconnect on.
                val service = gatt.getService(SERVICE_UUID) ?: return failLocked("gatt_service_missing", true)
                val write = service.getCharacteristic(WRITE_UUID)
                    ?: return failLocked("gatt_write_characteristic_missing", false)
                val notify = service.getCharacteristic(READ_UUID)
                    ?: return failLocked("gatt_notify_characteristic_missing", false)
                // Writes use WRITE_TYPE_DEFAULT and wait for each acknowledgement, so
                // write-with-response support is required.
                if (write.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0) {
                    return failLocked("gatt_write_with_response_unsupported", false)
                }
                if (notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0) {
                    return failLocked("gatt_notify_unsupported", false)
                }
                writeCharacteristic = write
                notifyCharacteristic = notify
                diagnostic("gatt_characteristics writeProperties=${write.properties} notifyProperties=${notify.properties}")
                // This only routes notifications to this client. The descriptor write below is
                // what asks the peer to send them.
                if (!gatt.setCharacteristicNotification(notify, true)) {
                    return failLocked("gatt_notify_enable_failed", true)
                }
                val descriptor = notify.getDescriptor(CCCD_UUID)
                    ?: return failLocked("gatt_cccd_missing", false)
                diagnostic("gatt_notify_subscription_start")
                if (!writeDescriptor(gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    failLocked("gatt_cccd_write_failed", true)
                }
            }
        }

        // Acts only on the notification-descriptor write of the active GATT during discovery and
        // before the MTU request. A repeated callback therefore cannot start a second MTU
        // negotiation.
        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            synchronized(lock) {
                if (gatt != activeGatt ||
                    descriptor.uuid != CCCD_UUID ||
                    mutableState.value.phase != TeslaBleLinkPhase.DISCOVERING_GATT ||
                    mtuRequestPending
                ) {
                    return
                }
                diagnostic("gatt_notify_subscription_complete status=$status")
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    negotiateMtuLocked(gatt)
                    return
                } else {
                    failLocked("gatt_cccd_write_failed_$status", true)
                    return
                }
            }
        }

        // The ack token is raised first, so the pending ack timeout for this chunk is void even if
        // no write is active. A failed ack fails this frame and every queued frame, then retries
        // the link. A successful ack sends the next chunk or completes the frame.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            synchronized(lock) {
                if (gatt != activeGatt || characteristic.uuid != WRITE_UUID) return
                writeAckToken += 1
                val pending = activeWrite ?: return
                diagnostic("write_chunk_ack status=$status offset=${pending.offset} frameBytes=${pending.frame.size}")
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    pending.result.completeExceptionally(TeslaBleException("ble_write_failed_$status", true))
                    activeWrite = null
                    failWritesLocked("ble_write_sequence_aborted", true)
                    retryOrFailLocked("ble_write_failed_$status", generation)
                    return
                }
                sendNextChunkLocked()
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            synchronized(lock) {
                if (gatt != activeGatt) return
                // Failed or out-of-range results keep the previous MTU. For example, 185 is taken,
                // but 600 leaves 23. Writes already queued keep the chunk limit they captured at
                // enqueue.
                if (status == BluetoothGatt.GATT_SUCCESS && mtu in 23 until 518) {
                    negotiatedMtu = mtu
                }
                diagnostic("gatt_mtu_changed status=$status mtu=$mtu effectiveMtu=$negotiatedMtu")
                // Setup is finished here only while a request is pending. Later unsolicited MTU
                // changes just update negotiatedMtu.
                if (mtuRequestPending) completeGattSetupLocked(gatt)
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            // API 33 and later deliver the value directly. The older overload below reads it from
            // the characteristic, and a null value becomes an empty array that acceptNotification
            // ignores.
            acceptNotification(gatt, characteristic, value)
        }

        @Deprecated("Used on Android 12 and lower")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            acceptNotification(gatt, characteristic, characteristic.value ?: ByteArray(0))
        }
    }

    // Publishes the current availability. If Bluetooth is no longer READY while a link is wanted,
    // the link fails. failLocked always finishes this code rather than retrying. On a transition
    // back to READY, a wanted link is restarted through the handler.
    override fun refreshAvailability() {
        synchronized(lock) {
            if (closed) return
            val previous = mutableState.value.availability
            publishAvailabilityLocked()
            if (mutableState.value.availability != BluetoothAvailability.READY) {
                if (targetVin != null && !manualDisconnect) {
                    failLocked("bluetooth_unavailable", true)
                }
            } else if (previous != BluetoothAvailability.READY &&
                targetVin != null &&
                !manualDisconnect &&
                (automaticReconnect || connectionDeferred != null)
            ) {
                cancelTimeoutsLocked()
                val attempt = generation
                handler.post { startPreferredOrScan(attempt) }
            }
        }
    }

    // Restarts the link when the app changes between foreground and background, because the two
    // modes scan and connect differently. Nothing happens when the flag is unchanged, no link is
    // wanted, or the link is already READY.
    override fun setForeground(foreground: Boolean) {
        synchronized(lock) {
            if (closed || this.foreground == foreground) return
            this.foreground = foreground
            if (targetVin == null || manualDisconnect ||
                mutableState.value.phase == TeslaBleLinkPhase.READY ||
                !automaticReconnect && connectionDeferred == null
            ) return
            // Going to the foreground tears down any background scan or autoConnect attempt and
            // starts again with an unfiltered scan or direct connect that has timeouts. A running
            // discovery is left alone.
            if (foreground && mutableState.value.phase != TeslaBleLinkPhase.DISCOVERING_GATT) {
                cancelTimeoutsLocked()
                stopScanLocked()
                closeGattLocked()
                val attempt = generation
                handler.post { startPreferredOrScan(attempt) }
            } else if (!foreground && mutableState.value.phase in setOf(TeslaBleLinkPhase.DISCONNECTED, TeslaBleLinkPhase.SCANNING)) {
                cancelTimeoutsLocked()
                val attempt = generation
                handler.post { startPreferredOrScan(attempt) }
            }
        }
    }

    override fun updateRecoveryStrategy(strategy: TeslaBleRecoveryStrategy) {
        // Later retry delays and newly enqueued drive writes use the new strategy. Stall probes
        // that are already scheduled keep the one they captured.
        synchronized(lock) { this.strategy = strategy }
    }

    override fun clearReceiveBuffer() {
        synchronized(lock) { decoder.clear() }
    }

    // Throws when processing is not allowed. A connect to the same VIN while READY only updates
    // the reconnect flag. With the same flag and a connect already pending, it joins that pending
    // wait. Otherwise any earlier attempt is cancelled, its waiters fail with
    // ble_connection_replaced, and a new generation starts.
    override suspend fun connect(
        vin: String,
        preferredRemoteAddress: String?,
        automaticReconnect: Boolean,
    ) {
        check(processingAllowed()) { "privacy_consent_required" }
        val canonicalVin = requireCanonicalVin(vin)
        val deferred = synchronized(lock) {
            if (closed) throw TeslaBleException("ble_transport_closed", false)
            if (targetVin == canonicalVin && !manualDisconnect) {
                if (mutableState.value.phase == TeslaBleLinkPhase.READY) {
                    this.automaticReconnect = automaticReconnect
                    return
                }
                if (this.automaticReconnect == automaticReconnect) {
                    // Returns the existing deferred out of the synchronized block, so this caller
                    // awaits the same completion as the first one.
                    connectionDeferred?.let { return@synchronized it }
                }
            }
            CompletableDeferred<Unit>().also { completion ->
                cancelLocked("ble_connection_replaced", closeGatt = true)
                generation += 1
                manualDisconnect = false
                this.automaticReconnect = automaticReconnect
                reconnectAttempt = 0
                // The discovery-timeout count survives reconnects to the same VIN. For example,
                // after one timeout, a new connect to that VIN scans even if an address is given.
                if (targetVin != canonicalVin) consecutiveGattTimeouts = 0
                targetVin = canonicalVin
                targetLocalName = teslaBleAdvertisementName(canonicalVin)
                preferredAddress = preferredRemoteAddress?.takeIf {
                    it.isNotBlank() && consecutiveGattTimeouts == 0
                }
                // The state is replaced whole, dropping any earlier failure code, remote address
                // and attempt id.
                mutableState.value = TeslaBleLinkState(availability = availability(), vin = canonicalVin)
                connectionDeferred = completion
                publishAvailabilityLocked()
                diagnostic("connect_start preferred=${preferredAddress != null} availability=${mutableState.value.availability}")
                if (mutableState.value.availability != BluetoothAvailability.READY) {
                    failLocked("bluetooth_unavailable", true)
                } else {
                    val attempt = generation
                    handler.post { startPreferredOrScan(attempt) }
                }
            }
        }
        deferred.await()
    }

    // Turns reconnection on only for the READY link with this VIN and attempt id. An id from an
    // earlier link no longer matches after a new connectGattLocked.
    override fun enableAutomaticReconnect(vin: String, connectionAttemptId: Int) {
        synchronized(lock) {
            val current = mutableState.value
            if (!closed &&
                !manualDisconnect &&
                current.vin == vin &&
                current.phase == TeslaBleLinkPhase.READY &&
                current.connectionAttemptId == connectionAttemptId
            ) {
                automaticReconnect = true
            }
        }
    }

    override suspend fun write(payload: ByteArray) {
        enqueueWrite(payload, driveRequest = false)
    }

    override suspend fun writeDriveRequest(payload: ByteArray) {
        enqueueWrite(payload, driveRequest = true)
    }

    // Frames the request the same way enqueueWrite does and matches by content. It marks the
    // active write and the first queued copy, and the stall probe reads this flag.
    override fun markDriveResponseReceived(request: ByteArray) {
        val frame = frameTeslaBlePayload(request)
        synchronized(lock) {
            activeWrite?.takeIf { it.frame.contentEquals(frame) }?.responseReceived = true
            writeQueue.firstOrNull { it.frame.contentEquals(frame) }?.responseReceived = true
        }
    }

    // Fails at once unless the link is READY, then appends the framed payload and lets the worker
    // thread pump it. The caller suspends until the last chunk is acknowledged or the write fails.
    private suspend fun enqueueWrite(payload: ByteArray, driveRequest: Boolean) {
        val pending = CompletableDeferred<Unit>()
        synchronized(lock) {
            if (mutableState.value.phase != TeslaBleLinkPhase.READY ||
                activeGatt == null ||
                writeCharacteristic == null
            ) {
                throw TeslaBleException("ble_write_channel_not_ready", true)
            }
            // The active write counts toward the limit. For example, 15 queued plus 1 active is
            // 16, so the next call is rejected.
            if (writeQueue.size + (if (activeWrite == null) 0 else 1) >= MAX_QUEUED_WRITES) {
                throw TeslaBleException("ble_write_queue_full", true)
            }
            val frame = PendingWrite(
                frame = frameTeslaBlePayload(payload),
                result = pending,
                generation = generation,
                chunkLimit = teslaBleWriteChunkLimit(negotiatedMtu),
            )
            writeQueue.addLast(frame)
            if (driveRequest) scheduleDriveWriteStallProbeLocked(frame, strategy)
            handler.post { startNextWrite() }
        }
        pending.await()
    }

    // The manual flag and the new generation are set before teardown, so callbacks raised while
    // the GATT closes are ignored. Pending connect and write callers fail as not retryable. The
    // final DISCONNECTED state keeps the VIN.
    override suspend fun disconnect() {
        diagnostic("disconnect_requested")
        synchronized(lock) {
            manualDisconnect = true
            generation += 1
            mutableState.value = mutableState.value.copy(phase = TeslaBleLinkPhase.DISCONNECTING)
            cancelTimeoutsLocked()
            connectionDeferred?.completeExceptionally(TeslaBleException("ble_manual_disconnect", false))
            connectionDeferred = null
            stopScanLocked()
            failWritesLocked("ble_manual_disconnect", false)
            closeGattLocked()
            decoder.clear()
            mutableState.value = TeslaBleLinkState(
                phase = TeslaBleLinkPhase.DISCONNECTED,
                availability = availability(),
                vin = targetVin,
            )
        }
    }

    // Cancels everything under the lock, then unregisters the receiver and quits the worker thread
    // outside it. runCatching absorbs the exception unregisterReceiver throws when the receiver is
    // not registered.
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            manualDisconnect = true
            generation += 1
            cancelLocked("ble_transport_closed", closeGatt = true)
        }
        runCatching { appContext.unregisterReceiver(bluetoothReceiver) }
        workerThread.quitSafely()
    }

    // Runs on the worker thread. Requests from an older generation, after a manual disconnect or
    // close, or when no link is wanted are dropped. Availability is checked again, then a valid
    // preferred address gets a direct connect and anything else gets a scan.
    private fun startPreferredOrScan(expectedGeneration: Int) {
        synchronized(lock) {
            if (expectedGeneration != generation ||
                manualDisconnect ||
                closed ||
                !automaticReconnect && connectionDeferred == null
            ) return
            retryScheduled = false
            publishAvailabilityLocked()
            if (mutableState.value.availability != BluetoothAvailability.READY) {
                failLocked("bluetooth_unavailable", true)
                return
            }
            val adapter = bluetoothManager?.adapter ?: return failLocked("bluetooth_unsupported", false)
            val preferred = preferredAddress
            // An address that getRemoteDevice rejects yields null, which falls back to scanning.
            val remoteDevice = preferred?.let { address ->
                runCatching { adapter.getRemoteDevice(address) }.getOrNull()
            }
            if (remoteDevice != null) {
                connectGattLocked(remoteDevice.address, expectedGeneration)
            } else {
                startScanLocked(expectedGeneration)
            }
        }
    }

    // Each scan gets a fresh token, so callbacks and timers from earlier scans are ignored. In the
    // foreground the scan is unfiltered and stops after 12 s. In the background it filters by the
    // expected name and has no timeout.
    private fun startScanLocked(expectedGeneration: Int) {
        val scanner = bluetoothManager?.adapter?.bluetoothLeScanner
            ?: return failLocked("bluetooth_scanner_unavailable", true)
        mutableState.value = mutableState.value.copy(
            phase = TeslaBleLinkPhase.SCANNING,
            failureCode = null,
            retryable = false,
            reconnectAttempt = reconnectAttempt,
        )
        val attemptToken = ++linkAttemptToken
        scanResultCount = 0
        scanDevices.clear()
        scanTeslaDevices.clear()
        scanTeslaServiceDevices.clear()
        diagnostic("scan_start mode=low_latency timeoutMs=$SCAN_TIMEOUT_MILLIS")
        // The state is set before the old callback is stopped. stopScanLocked only stops the
        // previous callback, because the new one is registered after it.
        stopScanLocked()
        val callback = scanCallback(expectedGeneration, attemptToken)
        activeScanCallback = callback
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0L)
            .build()
        val filters = if (foreground) null else listOf(
            ScanFilter.Builder()
                .setDeviceName(targetLocalName)
                .build(),
        )
        // Exceptions from startScan, for example a security error, become a retryable scan-start
        // failure.
        val started = runCatching { scanner.startScan(filters, settings, callback) }
        started.exceptionOrNull()?.let {
            diagnostic("scan_start_failed error=${it.javaClass.simpleName}")
            retryOrFailLocked("ble_scan_start_failed", expectedGeneration)
            return
        }
        handler.postDelayed(
            {
                synchronized(lock) {
                    // The timeout also requires the foreground, so a background scan keeps running
                    // until a match or a restart.
                    if (generation == expectedGeneration &&
                        linkAttemptToken == attemptToken &&
                        mutableState.value.phase == TeslaBleLinkPhase.SCANNING &&
                        foreground
                    ) {
                        stopScanLocked()
                        diagnostic(
                            "scan_timeout results=$scanResultCount devices=${scanDevices.size} " +
                                "teslaNamed=${scanTeslaDevices.size} teslaService=${scanTeslaServiceDevices.size}",
                        )
                        retryOrFailLocked("nearby_vehicle_not_found", expectedGeneration)
                    }
                }
            },
            SCAN_TIMEOUT_MILLIS,
        )
    }

    // Each callback is tied to the generation and token of the scan that created it, and it
    // ignores results once either changes or the phase leaves SCANNING.
    private fun scanCallback(expectedGeneration: Int, attemptToken: Int): ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            synchronized(lock) {
                if (generation != expectedGeneration ||
                    linkAttemptToken != attemptToken ||
                    mutableState.value.phase != TeslaBleLinkPhase.SCANNING
                ) return
                val target = targetLocalName ?: return
                val advertisedName = result.scanRecord?.deviceName
                val cachedName = runCatching { result.device.name }.getOrNull()
                scanResultCount += 1
                // mutableSetOf keeps insertion order, so deviceIndex is the 1-based order in which
                // this address was first seen. For example, the third new address logs device=3.
                val firstSeenDevice = scanDevices.add(result.device.address)
                val deviceIndex = scanDevices.indexOf(result.device.address) + 1
                val direct = teslaBleAdvertisementMatches(target, advertisedName, cachedName)
                // Flags any name shaped like teslaBleAdvertisementName output (S, 16 hex digits,
                // C, any case, spaces removed), whether or not it is the target.
                val teslaNamedDevice = listOf(advertisedName, cachedName).any { name ->
                    name?.replace(" ", "")?.matches(Regex("(?i)^S[0-9A-F]{16}C$")) == true
                }
                val firstTeslaNamedDevice = teslaNamedDevice &&
                    scanTeslaDevices.add(result.device.address)
                val teslaServiceDevice = result.scanRecord?.serviceUuids?.any {
                    it.uuid == SERVICE_UUID
                } == true
                val firstTeslaServiceDevice = teslaServiceDevice &&
                    scanTeslaServiceDevices.add(result.device.address)
                // A result is logged only on the first sighting of a device, the first time it is
                // classified, or on a target match, and only as booleans and an index, never names
                // or addresses.
                if (firstSeenDevice || firstTeslaNamedDevice || firstTeslaServiceDevice || direct) {
                    diagnostic(
                        "scan_result device=$deviceIndex rssi=${result.rssi} " +
                            "connectable=${result.isConnectable} advertisedName=${!advertisedName.isNullOrBlank()} " +
                            "cachedName=${!cachedName.isNullOrBlank()} teslaNamed=$teslaNamedDevice " +
                            "teslaService=$teslaServiceDevice targetMatch=$direct",
                    )
                }
                if (!direct) return
                diagnostic("scan_target_selected rssi=${result.rssi}")
                stopScanLocked()
                // The first result whose advertised or cached name matches stops the scan and
                // connects to it.
                connectGattLocked(result.device.address, generation)
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Batched results go through the same per-result checks.
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            synchronized(lock) {
                if (generation != expectedGeneration ||
                    linkAttemptToken != attemptToken ||
                    mutableState.value.phase != TeslaBleLinkPhase.SCANNING
                ) return
                diagnostic("scan_failed status=$errorCode")
                // The error code becomes part of the failure code, which sets the retry delay: 30
                // s for ble_scan_failed_6, and at least 5 s for other scan codes.
                retryOrFailLocked("ble_scan_failed_$errorCode", generation)
            }
        }
    }

    // Closes any previous GATT and stops the scan first, so only one GATT object is active. Its
    // new token becomes the published connectionAttemptId. The connect uses autoConnect only in
    // the background.
    private fun connectGattLocked(address: String, expectedGeneration: Int) {
        val adapter = bluetoothManager?.adapter ?: return failLocked("bluetooth_unsupported", false)
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrElse {
            return retryOrFailLocked("ble_remote_device_invalid", expectedGeneration)
        }
        closeGattLocked()
        stopScanLocked()
        val attemptToken = ++linkAttemptToken
        mutableState.value = mutableState.value.copy(
            phase = TeslaBleLinkPhase.CONNECTING,
            remoteAddress = address,
            failureCode = null,
            reconnectAttempt = reconnectAttempt,
            connectionAttemptId = attemptToken,
        )
        diagnostic("gatt_connect_start")
        val gatt = runCatching { device.connectGatt(appContext, !foreground, gattCallback, BluetoothDevice.TRANSPORT_LE) }
        if (gatt.isFailure) {
            retryOrFailLocked("ble_connect_start_failed", expectedGeneration)
            return
        }
        activeGatt = gatt.getOrNull()
        handler.postDelayed(
            {
                synchronized(lock) {
                    if (generation == expectedGeneration &&
                        linkAttemptToken == attemptToken &&
                        mutableState.value.phase == TeslaBleLinkPhase.CONNECTING &&
                        foreground
                    ) {
                        retryOrFailLocked("ble_connect_timeout", expectedGeneration)
                    }
                }
            },
            if (preferredAddress == address) FAST_CONNECT_TIMEOUT_MILLIS else CONNECT_TIMEOUT_MILLIS,
        )
    }

    // The pending flag is set before requesting 517. A rejected or throwing request finishes setup
    // at the current MTU. Otherwise setup finishes in onMtuChanged or after the 2 s fallback,
    // whichever comes first.
    private fun negotiateMtuLocked(gatt: BluetoothGatt) {
        mtuRequestPending = true
        diagnostic("gatt_mtu_request requested=517")
        val accepted = runCatching { gatt.requestMtu(517) }.getOrDefault(false)
        if (!accepted) {
            diagnostic("gatt_mtu_fallback reason=request_rejected effectiveMtu=$negotiatedMtu")
            completeGattSetupLocked(gatt)
            return
        }
        val generation = generation
        val token = linkAttemptToken
        handler.postDelayed(
            {
                synchronized(lock) {
                    // The callback's identity, generation and token must all still match, and the
                    // request must still be pending. An MTU callback that already arrived clears
                    // the flag, so this fallback does nothing.
                    if (gatt === activeGatt &&
                        this.generation == generation &&
                        linkAttemptToken == token &&
                        mtuRequestPending
                    ) {
                        diagnostic("gatt_mtu_fallback reason=timeout effectiveMtu=$negotiatedMtu")
                        completeGattSetupLocked(gatt)
                    }
                }
            },
            MTU_TIMEOUT_MILLIS,
        )
    }

    // Guarded by the active GATT and the DISCOVERING_GATT phase, so of the MTU callback and the
    // fallback timer only the first completes setup. It resets retry counters, publishes READY and
    // releases the waiting connect call.
    private fun completeGattSetupLocked(gatt: BluetoothGatt) {
        if (gatt !== activeGatt || mutableState.value.phase != TeslaBleLinkPhase.DISCOVERING_GATT) return
        mtuRequestPending = false
        reconnectAttempt = 0
        consecutiveGattTimeouts = 0
        mutableState.value = mutableState.value.copy(
            phase = TeslaBleLinkPhase.READY,
            failureCode = null,
            retryable = false,
            reconnectAttempt = 0,
        )
        connectionDeferred?.complete(Unit)
        connectionDeferred = null
        diagnostic("gatt_ready mtu=$negotiatedMtu chunkLimit=${teslaBleWriteChunkLimit(negotiatedMtu)}")
    }

    // Accepts non-empty notifications from the read characteristic of the active GATT. The decoder
    // may return none, one or several complete frames per notification. A decoder exception is
    // treated as a corrupted stream and fails or retries the link.
    private fun acceptNotification(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        synchronized(lock) {
            if (gatt != activeGatt || characteristic.uuid != READ_UUID || value.isEmpty()) return
            diagnostic("notification bytes=${value.size}")
            runCatching { decoder.append(value) }.onSuccess { frames ->
                frames.forEach { frame ->
                    val delivered = mutableIncomingFrames.tryEmit(frame)
                    diagnostic("incoming_frame bytes=${frame.size} delivered=$delivered")
                }
            }.onFailure {
                failLocked("ble_frame_corrupted", true)
            }
        }
    }

    // Evaluates a drive write at a fixed elapsed time. It does nothing once the write is from an
    // older generation, finished, or neither active nor queued. acked is always false here.
    // RECONNECT tears the link down, which also fails this write.
    private fun driveWriteStallProbe(write: PendingWrite, strategy: TeslaBleRecoveryStrategy, elapsedMs: Long) {
        synchronized(lock) {
            if (write.generation != generation ||
                write.result.isCompleted ||
                activeWrite !== write && write !in writeQueue
            ) return
            when (teslaBleWriteStallAction(
                elapsedMilliseconds = elapsedMs,
                strategy = strategy,
                acked = false,
                responseReceived = write.responseReceived,
            )) {
                TeslaBleWriteStallAction.WAIT -> Unit
                TeslaBleWriteStallAction.SUPPRESS_RETRY ->
                    diagnostic("drive_write_probe retrySuppressed=true elapsedMs=$elapsedMs")
                TeslaBleWriteStallAction.RECONNECT -> retryOrFailLocked("ble_drive_write_stalled", write.generation)
            }
        }
    }

    // The first probe runs at andGateRetryDelayMilliseconds only if that is positive and below
    // andGateTimeoutMilliseconds, and the second always runs at the timeout. For example, 1000 and
    // 4000 give probes at 1 s and 4 s, while 0 and 4000 give only the 4 s probe.
    private fun scheduleDriveWriteStallProbeLocked(request: PendingWrite, tuning: TeslaBleRecoveryStrategy) {
        val firstDelayMs = tuning.andGateRetryDelayMilliseconds
        if (firstDelayMs > 0 && firstDelayMs < tuning.andGateTimeoutMilliseconds) {
            handler.postDelayed(
                { driveWriteStallProbe(request, tuning, firstDelayMs) },
                firstDelayMs,
            )
        }
        handler.postDelayed(
            { driveWriteStallProbe(request, tuning, tuning.andGateTimeoutMilliseconds) },
            tuning.andGateTimeoutMilliseconds,
        )
    }

    // Serializes writes: it starts the next queued frame only when none is active and the link is
    // READY.
    private fun startNextWrite() {
        synchronized(lock) {
            if (activeWrite != null || mutableState.value.phase != TeslaBleLinkPhase.READY) return
            val next = if (writeQueue.isEmpty()) null else writeQueue.removeFirst()
            activeWrite = next
            if (next != null) {
                diagnostic("write_start frameBytes=${next.frame.size} chunkLimit=${next.chunkLimit}")
                sendNextChunkLocked()
            }
        }
    }

    // Sends one chunk and arms its ack timeout. It is called again from each successful ack. For
    // example, with a 300-byte frame and chunkLimit 180, it sends 180 bytes, then 120, and the
    // third call completes the frame.
    private fun sendNextChunkLocked() {
        val pending = activeWrite ?: return
        // A write queued under an older generation is cancelled as not retryable instead of being
        // sent on a newer link.
        if (pending.generation != generation) {
            pending.result.completeExceptionally(TeslaBleException("ble_stale_write_cancelled", false))
            activeWrite = null
            handler.post { startNextWrite() }
            return
        }
        if (pending.offset >= pending.frame.size) {
            diagnostic("write_complete frameBytes=${pending.frame.size}")
            pending.result.complete(Unit)
            activeWrite = null
            handler.post { startNextWrite() }
            return
        }
        val gatt = activeGatt ?: return failWritesLocked("ble_write_channel_not_ready", true)
        val characteristic = writeCharacteristic ?: return failWritesLocked("ble_write_channel_not_ready", true)
        val remaining = pending.frame.size - pending.offset
        val chunkSize = minOf(remaining, pending.chunkLimit)
        // Reached only when chunkLimit is zero or negative, since remaining is positive here. That
        // would never advance, so the link is reset.
        if (chunkSize <= 0) {
            failWritesLocked("ble_invalid_mtu", true)
            retryOrFailLocked("ble_invalid_mtu", generation)
            return
        }
        val chunk = pending.frame.copyOfRange(pending.offset, pending.offset + chunkSize)
        diagnostic("write_chunk_start offset=${pending.offset} bytes=$chunkSize frameBytes=${pending.frame.size}")
        // The offset advances before the write is issued, so the ack handler continues from the
        // next byte. Timeout logs therefore show the offset after this chunk.
        pending.offset += chunkSize
        val accepted = writeCharacteristic(gatt, characteristic, chunk)
        if (!accepted) {
            failWritesLocked("ble_write_start_failed", true)
            retryOrFailLocked("ble_write_start_failed", generation)
            return
        }
        // Only the last armed timeout can match writeAckToken. An ack or a teardown raises the
        // token and voids it.
        val token = ++writeAckToken
        val expectedGeneration = generation
        handler.postDelayed(
            {
                synchronized(lock) {
                    if (token == writeAckToken && expectedGeneration == generation && activeWrite === pending) {
                        diagnostic("write_chunk_timeout offset=${pending.offset} frameBytes=${pending.frame.size}")
                        pending.result.completeExceptionally(TeslaBleException("ble_write_ack_timeout", true))
                        activeWrite = null
                        failWritesLocked("ble_write_sequence_aborted", true)
                        retryOrFailLocked("ble_write_ack_timeout", expectedGeneration)
                    }
                }
            },
            WRITE_ACK_TIMEOUT_MILLIS,
        )
    }

    // Ignores failures from older generations, after a manual disconnect or close, or while a
    // retry is already pending. When reconnection applies, it tears the link down, fails writes as
    // retryable, publishes DISCONNECTED and schedules startPreferredOrScan. The waiting connect
    // call stays pending.
    private fun retryOrFailLocked(code: String, expectedGeneration: Int) {
        if (expectedGeneration != generation || manualDisconnect || closed || retryScheduled) return
        val immediatePreferredRetry = code == "ble_connect_timeout" && preferredAddress != null
        // With automatic reconnect off, only a preferred-address connect timeout with a waiting
        // connect call earns one more attempt. Every other case finishes as FAILED.
        if (!automaticReconnect && (!immediatePreferredRetry || connectionDeferred == null)) {
            finishFailureLocked(code, retryable = true)
            return
        }
        val retry = reconnectAttempt
        val attemptToken = ++linkAttemptToken
        diagnostic("link_retry reason=$code completedRetries=$retry")
        stopScanLocked()
        closeGattLocked()
        writeCharacteristic = null
        notifyCharacteristic = null
        decoder.clear()
        failWritesLocked(code, true)
        // Counters saturate at Int.MAX_VALUE instead of overflowing.
        if (retry < Int.MAX_VALUE) reconnectAttempt = retry + 1
        if (code == "gatt_discovery_timeout" && consecutiveGattTimeouts < Int.MAX_VALUE) {
            consecutiveGattTimeouts += 1
        }
        preferredAddress = null
        mutableState.value = mutableState.value.copy(
            phase = TeslaBleLinkPhase.DISCONNECTED,
            failureCode = code,
            retryable = true,
            reconnectAttempt = reconnectAttempt,
        )
        // Examples: ble_scan_failed_6 waits 30 s. Other ble_scan_ codes, including
        // ble_scan_start_failed, wait the strategy delay but at least 5 s, so 2000 becomes 5000. A
        // preferred timeout waits 0. A discovery timeout uses the count-based delay. Others use
        // the strategy delay in the foreground and 0 in the background.
        val delayMs = when {
            code == "ble_scan_failed_6" -> 30_000L
            code.startsWith("ble_scan_") -> strategy.recoveryReconnectDelayMilliseconds.coerceAtLeast(5_000L)
            immediatePreferredRetry -> 0L
            code == "gatt_discovery_timeout" -> teslaBleGattRetryDelayMilliseconds(consecutiveGattTimeouts)
            foreground -> strategy.recoveryReconnectDelayMilliseconds
            else -> 0L
        }
        retryScheduled = true
        handler.postDelayed(
            {
                synchronized(lock) {
                    // Any later token change, such as a final failure or a new scan, cancels this
                    // retry.
                    if (attemptToken == linkAttemptToken) {
                        startPreferredOrScan(expectedGeneration)
                    }
                }
            },
            delayMs,
        )
    }

    // Finishes immediately for non-retryable codes, bluetooth_unavailable, an adapter that is not
    // READY, a manual disconnect, close, or reconnection turned off. Everything else goes through
    // the retry path.
    private fun failLocked(code: String, retryable: Boolean) {
        if (!automaticReconnect ||
            !retryable ||
            code == "bluetooth_unavailable" ||
            availability() != BluetoothAvailability.READY ||
            manualDisconnect ||
            closed
        ) {
            finishFailureLocked(code, retryable)
        } else {
            retryOrFailLocked(code, generation)
        }
    }

    // Raising the token voids any scheduled retry and pending timers. It publishes FAILED and
    // fails the waiting connect call and all writes with the same code and retryability.
    private fun finishFailureLocked(code: String, retryable: Boolean) {
        linkAttemptToken += 1
        retryScheduled = false
        diagnostic("link_failed reason=$code retryable=$retryable")
        stopScanLocked()
        closeGattLocked()
        writeCharacteristic = null
        notifyCharacteristic = null
        decoder.clear()
        mutableState.value = mutableState.value.copy(
            phase = TeslaBleLinkPhase.FAILED,
            availability = availability(),
            failureCode = code,
            retryable = retryable,
            reconnectAttempt = reconnectAttempt,
        )
        connectionDeferred?.completeExceptionally(TeslaBleException(code, retryable))
        connectionDeferred = null
        failWritesLocked(code, retryable)
    }

    // Tears down scan, GATT and pending callers as not retryable without changing the published
    // state. Callers set the state themselves when needed.
    private fun cancelLocked(code: String, closeGatt: Boolean) {
        cancelTimeoutsLocked()
        stopScanLocked()
        connectionDeferred?.completeExceptionally(TeslaBleException(code, false))
        connectionDeferred = null
        failWritesLocked(code, false)
        if (closeGatt) closeGattLocked()
        writeCharacteristic = null
        notifyCharacteristic = null
        decoder.clear()
    }

    // Raising the ack token voids the pending chunk timeout. The active write and every queued
    // write get the same exception.
    private fun failWritesLocked(code: String, retryable: Boolean) {
        writeAckToken += 1
        val exception = TeslaBleException(code, retryable)
        activeWrite?.result?.completeExceptionally(exception)
        activeWrite = null
        while (writeQueue.isNotEmpty()) {
            writeQueue.removeFirst().result.completeExceptionally(exception)
        }
    }

    private fun cancelTimeoutsLocked() {
        // Removes every pending runnable on the worker thread, including queued write pumps, stall
        // probes and restarts, not only timeouts. Raising the tokens covers anything already
        // running.
        handler.removeCallbacksAndMessages(null)
        retryScheduled = false
        linkAttemptToken += 1
        writeAckToken += 1
    }

    private fun closeGattLocked() {
        val gatt = activeGatt
        // activeGatt is cleared before disconnecting, so callbacks raised by this teardown see a
        // foreign GATT and are ignored or closed.
        activeGatt = null
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        negotiatedMtu = 23
        mtuRequestPending = false
    }

    private fun stopScanLocked() {
        val callback = activeScanCallback ?: return
        activeScanCallback = null
        // Without scan permission, stopScan is skipped, but the callback is still dropped, so
        // results from it fail the token check.
        if (hasScanPermission()) {
            runCatching { bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(callback) }
        }
    }

    private fun publishAvailabilityLocked() {
        val value = availability()
        mutableState.value = mutableState.value.copy(availability = value)
        val scan = hasScanPermission()
        val connect = hasConnectPermission()
        diagnostic("availability state=$value scanPermission=$scan connectPermission=$connect")
    }

    private fun diagnostic(message: String) {
        logVehicleBleDiagnostic("transport generation=$generation retry=$reconnectAttempt $message")
    }

    private fun availability(): BluetoothAvailability {
        // Consent is checked first, so a device without LE support still reports DENIED while
        // processing is not allowed.
        if (!processingAllowed()) return BluetoothAvailability.DENIED
        if (!appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothAvailability.UNSUPPORTED
        }
        if (!hasScanPermission() || !hasConnectPermission()) return BluetoothAvailability.DENIED
        val manager = bluetoothManager ?: return BluetoothAvailability.UNSUPPORTED
        val adapter = manager.adapter ?: return BluetoothAvailability.UNSUPPORTED
        // Reading the adapter state can throw a SecurityException; report it as denied.
        return try {
            when (adapter.state) {
                BluetoothAdapter.STATE_ON -> BluetoothAvailability.READY
                BluetoothAdapter.STATE_OFF -> BluetoothAvailability.POWERED_OFF
                else -> BluetoothAvailability.NOT_READY
            }
        } catch (_: SecurityException) {
            BluetoothAvailability.DENIED
        }
    }

    private fun hasScanPermission(): Boolean {
        // Fine location is required on every API level. BLUETOOTH_SCAN is additionally required
        // from Android 12.
        val fineLocation = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val bluetoothScan = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED
        return fineLocation && bluetoothScan
    }

    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    // Both branches only report whether the write was queued. Delivery is confirmed later in
    // onCharacteristicWrite. From API 33 the status code is compared with GATT_SUCCESS. Earlier
    // versions store the value on the shared characteristic object and return a boolean.
    private fun writeCharacteristic(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        gatt.writeCharacteristic(
            characteristic,
            value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
        ) == BluetoothGatt.GATT_SUCCESS
    } else {
        @Suppress("DEPRECATION")
        run {
            characteristic.value = value
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            gatt.writeCharacteristic(characteristic)
        }
    }

    private fun writeDescriptor(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        value: ByteArray,
    ): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
    } else {
        @Suppress("DEPRECATION")
        run {
            descriptor.value = value
            gatt.writeDescriptor(descriptor)
        }
    }

    // offset and responseReceived change in place under the lock. generation ties the write to the
    // link it was queued for.
    private data class PendingWrite(
        val frame: ByteArray,
        val result: CompletableDeferred<Unit>,
        val generation: Int,
        val chunkLimit: Int,
        var offset: Int = 0,
        var responseReceived: Boolean = false,
    )

    private object BluetoothDeviceTransport {
        const val LE = android.bluetooth.BluetoothDevice.TRANSPORT_LE
    }

    private companion object {
        private val SERVICE_UUID = UUID.fromString("00000211-b2d1-43f0-9b88-960cebf8b91e")
        private val WRITE_UUID = UUID.fromString("00000212-b2d1-43f0-9b88-960cebf8b91e")
        private val READ_UUID = UUID.fromString("00000213-b2d1-43f0-9b88-960cebf8b91e")
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * CONNECT and FAST_CONNECT bound direct connects, SCAN bounds foreground scans, GATT and
         * BACKGROUND_GATT bound discovery, MTU bounds the MTU request, and WRITE_ACK bounds each
         * chunk.
         */
        const val CONNECT_TIMEOUT_MILLIS = 10_000L
        const val FAST_CONNECT_TIMEOUT_MILLIS = 3_000L
        const val SCAN_TIMEOUT_MILLIS = 12_000L
        const val GATT_TIMEOUT_MILLIS = 2_000L
        const val BACKGROUND_GATT_TIMEOUT_MILLIS = 8_000L
        const val MTU_TIMEOUT_MILLIS = 2_000L
        const val WRITE_ACK_TIMEOUT_MILLIS = 5_000L
        const val MAX_QUEUED_WRITES = 16
    }
}

/**
 * Either name may match. Spaces are stripped from candidates but not from expectedName, and
 * letters compare case-insensitively. Two null names never match.
 */
fun teslaBleAdvertisementMatches(
    expectedName: String,
    advertisedName: String?,
    cachedName: String?
): Boolean {
    return listOf(advertisedName, cachedName).any { candidate ->
        candidate?.replace(" ", "")?.equals(expectedName, ignoreCase = true) == true
    }
}

// Advertised name is "S" + hex of the first 8 bytes of the VIN's SHA-1 digest + "C".
fun teslaBleAdvertisementName(vin: String): String {
    val canonical = requireCanonicalVin(vin)
    val digest = MessageDigest.getInstance("SHA-1").digest(canonical.toByteArray(Charsets.US_ASCII))
    // Eight digest bytes each become two lowercase hex digits, giving the 16 hex characters the
    // scan pattern expects. Matching ignores case.
    val identifier = digest.take(8).joinToString("") { "%02x".format(it) }
    return "S${identifier}C"
}
