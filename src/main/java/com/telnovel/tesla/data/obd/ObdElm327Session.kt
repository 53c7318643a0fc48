/*
 * Runs one ELM327-style adapter conversation as a state machine with one command outstanding at a
 * time. start resets state and sends the fixed initialization list. receiveData buffers bytes
 * until a '>' prompt, handleResponse interprets the reply for the pending command, and
 * scheduleNext queues the next sendNext. After the 0100 support query picks an ECU and the speed
 * and RPM PIDs to poll, the session alternates or merges 010D and 010C requests and passes values
 * to the Listener. On CAN protocols it learns how many response frames each command yields and
 * appends that count to later requests. Scheduled callbacks capture generation so stop() makes
 * earlier callbacks do nothing.
 */
package com.telnovel.tesla.data.obd

import java.time.Instant
import java.util.Locale

class ObdElm327Session(
  private val scheduler: ObdScheduler,
  private val listener: Listener,
  private val diagnostic: (String, Map<String, Any?>) -> Unit = { _, _ -> },
  private val wallClock: () -> Instant = { Instant.ofEpochMilli(System.currentTimeMillis()) }
) {
  // Sent in order, one per exchange. Replies to every entry but the last must contain OK, or an
  // adapter banner for ATZ. The last entry, 0100, is parsed as the supported-PID bitmap.
  private val initialization = listOf("ATZ", "ATE0", "ATL0", "ATS1", "ATH1", "ATAT2", "ATSP0", "0100")
  var active = false
    private set
  private var initializationIndex = 0
  // True only after a plain 010D, so the following poll may be 010C when RPM is due.
  private var lastPollWasSpeed = false
  var selectedECU: String? = null
    private set
  // Empty until 0100 selects an ECU, and then holds only 12 and/or 13; sendNext sends nothing
  // while it is empty.
  private var pollPids = setOf<Int>()
  // Scheduler time of the last 010C send; between speed polls, RPM is requested at most once per
  // 1000 ms.
  private var lastRpmPollAt = 0L
  // Consecutive polls without a published value. The second switches aggressive timing off, and
  // the eighth ends the session.
  private var missingResponses = 0
  private var aggressiveTiming = false
  private var restoreStandardTiming = false
  private var sequence = 0L
  private var capabilities = mapOf<String, Map<String, Any?>>()
  private var attemptIdentifier = ""
  private val historicalMeasurements = mutableMapOf<String, Map<String, Any?>>()
  private val lastSampledCommandAt = mutableMapOf<String, Long>()
  var canOptimizationsEnabled = false
    private set
  var mergedRequestsEnabled = false
    private set
  private var protocolQueryPending = false
  // Set when an adapter answers a counted request with '?'; it blocks count suffixes until the
  // next start.
  private var responseCountRejected = false
  private val receiveBuffer = StringBuilder()
  private var pendingCommand: String? = null
  // The command plus any hex count suffix, as actually transmitted; canReport receives it with the
  // reply.
  private var wireCommand = ""
  private var sentAt = 0L
  private var timeout: ObdCancellation? = null
  private var continuation: ObdCancellation? = null
  private var generation = 0L
  // Expected response count appended to the current command; 0 means no suffix was sent.
  private var pendingCount = 0
  // True after an optimized or merged request timed out, so its late reply is discarded rather
  // than interpreted.
  private var drainingTimedOutOptimization = false
  private var recordsCurrentExchange = false
  private val responseLearning = mutableMapOf<String, LearnedResponses>()
  // Per-command count of rejected optimized replies or timeouts; only stop() clears it, so
  // failures add up across relearning.
  private val countFailures = mutableMapOf<String, Int>()
  private val disabledCounts = mutableSetOf<String>()

  interface Listener {
    fun sendCommand(command: String)
    fun onReady(speedSupported: Boolean, rpmSupported: Boolean)
    fun onReading(pid: Int, value: Double, requestedAtUptimeMilliseconds: Long)
    fun onFailure(code: String)
  }

  // Calls stop() first so callbacks from any previous exchange see a new generation. It also
  // clears fields that stop() keeps (measurements, capabilities, sampling times).
  fun start(attempt: String = "") {
    stop()
    active = true
    initializationIndex = 0
    lastPollWasSpeed = false
    lastRpmPollAt = 0L
    aggressiveTiming = false
    restoreStandardTiming = false
    missingResponses = 0
    sequence = 0L
    attemptIdentifier = attempt
    responseCountRejected = false
    historicalMeasurements.clear()
    capabilities = emptyMap()
    lastSampledCommandAt.clear()
    diagnostic("elm_session_started", emptyMap())
    sendNext()
  }

  fun stop() {
    // Logged only when active, so repeated stop() calls stay silent.
    if (active) diagnostic("elm_session_stopped", mapOf("command" to pendingCommand))
    active = false
    generation += 1
    timeout?.cancel()
    continuation?.cancel()
    timeout = null
    continuation = null
    pendingCommand = null
    wireCommand = ""
    pendingCount = 0
    recordsCurrentExchange = false
    drainingTimedOutOptimization = false
    protocolQueryPending = false
    canOptimizationsEnabled = false
    mergedRequestsEnabled = false
    selectedECU = null
    pollPids = emptySet()
    responseLearning.clear()
    countFailures.clear()
    disabledCounts.clear()
    receiveBuffer.clear()
  }

  // Ignored when inactive, so the listener hears at most one failure per session. The diagnostic
  // comes before stop() while the pending command and buffer length are still set.
  private fun fail(code: String) {
    if (!active) return
    diagnostic("elm_failure", mapOf("code" to code, "command" to pendingCommand, "sequence" to sequence, "bufferedBytes" to receiveBuffer.length))
    stop()
    listener.onFailure(code)
  }

  private fun sendNext() {
    // One command at a time; replies are matched to pendingCommand only.
    if (!active || pendingCommand != null) return
    val now = scheduler.nowMilliseconds()
    val command = when {
      initializationIndex < initialization.size -> initialization[initializationIndex]
      restoreStandardTiming -> {
        restoreStandardTiming = false
        "ATAT1"
      }
      protocolQueryPending -> {
        protocolQueryPending = false
        "ATDPN"
      }
      pollPids.isEmpty() -> return
      mergedRequestsEnabled -> "010D0C"
      // Without speed support only RPM is polled.
      !pollPids.contains(13) -> "010C"
      // Example with both PIDs: after a 010D, with the last RPM poll at t=0, a send at t=1200
      // picks 010C, but at t=800 it picks 010D again.
      lastPollWasSpeed && pollPids.contains(12) && now - lastRpmPollAt >= 1000L -> "010C"
      else -> "010D"
    }
    if (command == "010C" || command == "010D" || command == "010D0C") {
      lastPollWasSpeed = command == "010D"
      if (command == "010C") lastRpmPollAt = now
    }
    val learned = responseLearning[command]
    val latestCount = learned?.count ?: 0
    val confirmations = learned?.confirmations ?: 0
    val uses = learned?.uses ?: 0
    // With no learned entry, fullResponseAt counts as 0, so age equals the current scheduler time.
    val age = now - (learned?.fullResponseAt ?: 0L)
    val useOptimization = canOptimizationsEnabled && !responseCountRejected && command !in disabledCounts
    pendingCount = ObdCodec.expectedResponseCount(useOptimization, latestCount, confirmations, uses, age)
    // uses grows only when a count is really appended; learn() resets it to 0 after each full
    // reply.
    if (pendingCount > 0) learned?.let { it.uses += 1 }
    pendingCommand = command
    // Example: a learned count of 2 turns 010D into 010D2. learn() keeps counts within 1..15, so
    // the suffix is one hex digit.
    val countHex = if (pendingCount > 0) pendingCount.toString(16).uppercase(Locale.ROOT) else ""
    wireCommand = command + countHex
    sentAt = now
    sequence += 1
    val current = generation
    val timeoutMilliseconds = when (command) {
      "ATZ" -> 5_000L
      "0100" -> 45_000L
      else -> 4_000L
    }
    timeout = scheduler.schedule(timeoutMilliseconds) {
      if (active && generation == current && pendingCommand == command) {
        // A first timeout on a counted or merged request does not fail. The count is dropped or
        // merging disabled, and the session waits another 4000 ms for the prompt. A second
        // timeout, or any other timeout, ends the session.
        if (!drainingTimedOutOptimization && (pendingCount > 0 || command == "010D0C")) {
          if (pendingCount > 0) disableCount(command, rejected = false)
          if (command == "010D0C") mergedRequestsEnabled = false
          drainingTimedOutOptimization = true
          diagnostic("optimization_timeout_draining", mapOf("command" to command))
          timeout = scheduler.schedule(4_000L) {
            if (active && generation == current) fail("timeout")
          }
        } else fail("timeout")
      }
    }
    val commandForSample = initializationIndex >= initialization.size
    val lastSampledAt = lastSampledCommandAt[command]
    // During initialization every exchange is logged. Afterwards each command's tx, rx and
    // missing-value entries are logged at most once per 5000 ms.
    recordsCurrentExchange = !(commandForSample && lastSampledAt != null && now - lastSampledAt < 5_000L)
    if (recordsCurrentExchange) {
      lastSampledCommandAt[command] = now
      diagnostic("elm_tx", mapOf("command" to command, "wireCommand" to wireCommand, "expectedResponses" to pendingCount, "sequence" to sequence))
    }
    listener.sendCommand("$wireCommand\r")
  }

  private fun scheduleNext() {
    if (!active) return
    val current = generation
    // Example: a reply 30 ms after sending gives a 70 ms delay, and a reply after 150 ms gives 1
    // ms. Initialization steps wait 50 ms, and CAN polling continues at once.
    val delay = when {
      canOptimizationsEnabled && initializationIndex >= initialization.size -> 0L
      initializationIndex < initialization.size -> 50L
      else -> maxOf(1L, 100L - (scheduler.nowMilliseconds() - sentAt))
    }
    continuation = scheduler.schedule(delay) { if (active && current == generation) sendNext() }
  }

  fun receiveData(data: ByteArray) {
    if (!active || pendingCommand == null) return
    if (data.isEmpty()) return
    // Any byte outside printable ASCII, tab, LF or CR fails the session rather than being skipped.
    val walkaround = data.all { byte ->
      val value = byte.toInt() and 0xFF
      value in 0x20..0x7E || value == 0x09 || value == 0x0A || value == 0x0D
    }
    // Buffered plus incoming text beyond 8192 characters also fails.
    if (receiveBuffer.length + data.size > 8_192 || !walkaround) {
      fail("invalid_response")
      return
    }
    receiveBuffer.append(String(data, Charsets.US_ASCII))
    while (true) {
      val marker = receiveBuffer.indexOf(">")
      if (marker < 0) return
      val response = receiveBuffer.substring(0, marker)
      receiveBuffer.delete(0, marker + 1)
      // A blank segment before a prompt is skipped, and the loop looks for the next prompt.
      if (response.isBlank()) continue
      // Anything after the first non-blank reply's prompt is thrown away with the rest of the
      // buffer.
      receiveBuffer.clear()
      timeout?.cancel()
      timeout = null
      val command = pendingCommand ?: return
      pendingCommand = null
      if (recordsCurrentExchange) {
        val loggedResponse = if (response.length > 768) "${response.take(768)} [truncated]" else response
        diagnostic("elm_rx", mapOf("command" to command, "wireCommand" to wireCommand, "expectedResponses" to pendingCount, "sequence" to sequence, "response" to loggedResponse, "responseCharacters" to response.length, "elapsedMs" to (scheduler.nowMilliseconds() - sentAt), "discarded" to drainingTimedOutOptimization))
      }
      // The drained reply of a timed-out optimization only resets the count and moves on to the
      // next command.
      if (drainingTimedOutOptimization) {
        drainingTimedOutOptimization = false
        pendingCount = 0
        scheduleNext()
        return
      }
      // handleResponse may call fail() or listener code that stops or restarts the session. The
      // next command is scheduled only if the generation is unchanged.
      val current = generation
      handleResponse(response.uppercase(Locale.ROOT), command)
      if (active && current == generation) scheduleNext()
      return
    }
  }

  private fun handleResponse(response: String, command: String) {
    // Compares with lastIndex so the 0100 reply reaches its own branch below.
    if (initializationIndex < initialization.lastIndex) {
      // Each line is reduced to letters, digits, '.' and '-', so spaces and CR do not affect the
      // OK or banner checks.
      val accepted = response.lineSequence().map { it.filter { byte -> byte in 'A'..'Z' || byte in '0'..'9' || byte == '.' || byte == '-' } }
      val ok = if (command == "ATZ") accepted.any { it.startsWith("ELM") || it.startsWith("STN") || it.startsWith("OBDLINK") } else accepted.any { it == "OK" }
      // Only an ATAT2 failure is tolerated; aggressive timing then stays off.
      if (!ok && command != "ATAT2") return fail("initialization_failed")
      if (command == "ATAT2") {
        aggressiveTiming = ok
        if (!ok) diagnostic("adaptive_timing_unavailable", emptyMap())
      }
      initializationIndex += 1
      return
    }
    if (command == "ATAT1") {
      aggressiveTiming = false
      // Learned counts are discarded because they were gathered under the previous timing.
      responseLearning.clear()
      return
    }
    if (command == "ATDPN") {
      val protocol = response.filterNot { it.isWhitespace() }
      // Only the listed protocol numbers enable count suffixes and the zero-delay polling in
      // scheduleNext.
      canOptimizationsEnabled = protocol in setOf("6", "7", "8", "9", "A6", "A7", "A8", "A9")
      mergedRequestsEnabled = canOptimizationsEnabled && pollPids.size == 2
      diagnostic("can_optimization_selected", mapOf("enabled" to canOptimizationsEnabled, "merged" to mergedRequestsEnabled))
      return
    }
    if (command == "0100") {
      val responses = ObdCodec.payloadsInResponse(response, 0)
      val found = mutableMapOf<String, Map<String, Any?>>()
      var bestSupport = 0
      // ECUs are visited in sorted order, and a later ECU must score strictly higher, so ties keep
      // the first.
      responses.toSortedMap().forEach { (ecu, payload) ->
        if (ecu == "anonymous") return@forEach
        // Payload bytes 2..5 form a 32-bit mask whose top bit is PID 1. Example: PID 13 is bit 1
        // shl 19.
        val mask = payload.drop(2).take(4).fold(0L) { value, byte -> (value shl 8) or byte.toLong() }
        val declared = (1..31).filter { mask and (1L shl (32 - it)) != 0L }
        val description = mapOf(
          "ecu" to ecu,
          "query" to "0100",
          "bitmap" to "%08X".format(Locale.ROOT, mask),
          "declaredSupportedPIDs" to declared.map { "01%02X".format(Locale.ROOT, it) },
          "moreRangesAdvertised" to (mask and 1L != 0L),
          "otherRangesQueried" to false
        )
        found[ecu] = description
        diagnostic("supported_pids", description)
        // Speed support outranks RPM support when choosing the ECU.
        val support = (if (declared.contains(13)) 2 else 0) + (if (declared.contains(12)) 1 else 0)
        // Example: a speed-only ECU scores 2 and beats an RPM-only ECU scoring 1; one with both
        // scores 3.
        if (support > bestSupport) {
          bestSupport = support
          selectedECU = ecu
          pollPids = declared.filter { it == 12 || it == 13 }.toSet()
        }
      }
      capabilities = found
      if (bestSupport == 0) {
        // No replies at all give vehicle_unavailable; replies lacking both PIDs give
        // unsupported_pids.
        fail(if (responses.isEmpty()) "vehicle_unavailable" else "unsupported_pids")
        return
      }
      protocolQueryPending = selectedECU?.startsWith("CAN:") == true
      diagnostic("ecu_selected", mapOf("ecu" to selectedECU, "speedSupported" to pollPids.contains(13), "rpmSupported" to pollPids.contains(12)))
      initializationIndex += 1
      listener.onReady(pollPids.contains(13), pollPids.contains(12))
      return
    }
    val requestedTwo = command == "010D0C"
    if (canOptimizationsEnabled) {
      val report = ObdCodec.canReport(response, command, wireCommand)
      val values = report.valuesByECU.get(selectedECU).orEmpty()
      val matchedTarget = if (requestedTwo) values.containsKey(13) && values.containsKey(12) else values.containsKey(if (command == "010D") 13 else 12)
      // A counted reply must contain the target PIDs, be complete and match the learned signature;
      // otherwise its count is dropped. A '?' in the reply disables counts for all commands.
      if (pendingCount > 0) {
        val learnedSignature = responseLearning[command]?.signature
        if (!matchedTarget || !report.complete || report.signature != learnedSignature) {
          disableCount(command, rejected = response.contains('?'))
        }
      } else if (pendingCount == 0) {
        learn(command, report, matchedTarget)
      }
      if (requestedTwo) {
        // A full merged reply lacking either PID switches polling back to separate 010D and 010C
        // requests.
        if (!matchedTarget && pendingCount == 0) {
          mergedRequestsEnabled = false
          lastPollWasSpeed = false
          responseLearning.remove(command)
          diagnostic("merged_request_split", emptyMap())
        }
        val current = generation
        // Publishing calls the listener, which may stop the session, so the generation is checked
        // before continuing.
        val speedPublished = values[13]?.let { publish(13, it, command) } == true
        if (!active || current != generation) return
        val rpmPublished = values[12]?.let { publish(12, it, command) } == true
        if (!active || current != generation) return
        if (!speedPublished && !rpmPublished) noteMissing(command) else missingResponses = 0
        return
      }
    }
    val pid = if (command == "010D") 13 else 12
    // A missing payload for the selected ECU counts as a missing response.
    val payload = selectedECU?.let { ObdCodec.payloadsInResponse(response, pid)[it] } ?: return noteMissing(command)
    // Speed is byte A. RPM is (256A+B)/4; for example, A=0x1A and B=0xF8 give (6656+248)/4 = 1726.
    val value = if (pid == 13) payload[2].toDouble() else ((payload[2] * 256) + payload[3]) / 4.0
    val current = generation
    val published = publish(pid, value, command)
    if (!active || current != generation) return
    if (published) missingResponses = 0 else noteMissing(command)
  }

  // Only complete full replies that contain the target PIDs and have 1..15 frames are learned;
  // anything else forgets the command.
  private fun learn(command: String, report: ObdCodec.CanReport, completeTarget: Boolean) {
    if (responseCountRejected || command in disabledCounts) return
    if (!completeTarget || !report.complete || report.frameCount !in 1..15) {
      responseLearning.remove(command)
      return
    }
    val learned = responseLearning.getOrPut(command) { LearnedResponses(report.signature, report.frameCount) }
    // A new signature replaces the entry. The recursion then records this reply as its first
    // confirmation.
    if (learned.signature != report.signature) {
      responseLearning[command] = LearnedResponses(report.signature, report.frameCount)
      return learn(command, report, completeTarget)
    }
    // Logged once, when the third matching reply arrives.
    if (learned.confirmations == 2) {
      diagnostic("response_count_learned", mapOf("command" to command, "count" to learned.count))
    }
    learned.confirmations = (learned.confirmations + 1).coerceAtMost(3)
    learned.uses = 0
    learned.fullResponseAt = scheduler.nowMilliseconds()
  }

  // A rejection turns off counts for all commands. Otherwise the command relearns, and its third
  // failure blocks counts for it until stop().
  private fun disableCount(command: String, rejected: Boolean) {
    if (rejected) {
      responseCountRejected = true
      responseLearning.clear()
      diagnostic("response_count_disabled", mapOf("command" to command))
      return
    }
    val failures = (countFailures[command] ?: 0) + 1
    countFailures[command] = failures
    responseLearning.remove(command)
    if (failures >= 3) disabledCounts += command
    diagnostic("response_count_relearn", mapOf("command" to command, "failures" to failures))
  }

  private fun noteMissing(command: String) {
    missingResponses += 1
    // Triggers only at exactly the second miss, so ATAT1 is queued once per run of misses.
    if (aggressiveTiming && missingResponses == 2) restoreStandardTiming = true
    if (recordsCurrentExchange) diagnostic("measurement_unavailable", mapOf("command" to command, "ecu" to selectedECU, "sequence" to sequence, "consecutiveMissing" to missingResponses))
    if (missingResponses >= 8) fail("vehicle_unavailable")
  }

  private fun publish(pid: Int, value: Double, command: String): Boolean {
    val elapsed = scheduler.nowMilliseconds() - sentAt
    // Replies slower than 1500 ms for speed or 5000 ms for RPM are not published and count as
    // missing.
    if (elapsed !in 0L..(if (pid == 13) 1_500L else 5_000L)) return false
    val logicalPID = if (pid == 13) "010D" else "010C"
    // requestedAtUptimeMs uses scheduler time, while sampledAt is wall-clock time in fractional
    // seconds.
    val measurement = mapOf(
      "ecu" to selectedECU,
      "pid" to logicalPID,
      "value" to value,
      "unit" to if (pid == 13) "km/h" else "rpm",
      "request" to command,
      "requestedAtUptimeMs" to sentAt,
      "sampledAt" to (wallClock().toEpochMilli() / 1_000.0),
      "roundTripMs" to elapsed,
      "sequence" to sequence
    )
    historicalMeasurements[logicalPID] = measurement
    if (recordsCurrentExchange) diagnostic("measurement", measurement)
    listener.onReading(pid, value, sentAt)
    return true
  }

  // Keyed by command in responseLearning. confirmations is capped at 3, uses counts counted sends
  // since the last full reply, and fullResponseAt is that reply's scheduler time.
  private data class LearnedResponses(val signature: String, val count: Int, var confirmations: Int = 0, var uses: Int = 0, var fullResponseAt: Long = 0L)

  // Copies the mutable maps and set, so the returned snapshot is not changed by later exchanges.
  fun diagnosticSummary(): Map<String, Any?> {
    val learned = responseLearning.mapValues { (_, values) ->
      mapOf("signature" to values.signature, "count" to values.count, "confirmations" to values.confirmations, "optimizedUses" to values.uses, "fullResponseUptimeMs" to values.fullResponseAt)
    }
    return mapOf(
      "valueRequestScope" to listOf("010D", "010C"),
      "supportQueryScope" to "0100_only",
      "attempt" to attemptIdentifier,
      "active" to active,
      "selectedECU" to selectedECU,
      "capabilitiesByECU" to capabilities,
      "canOptimizationsEnabled" to canOptimizationsEnabled,
      "mergedRequestsEnabled" to mergedRequestsEnabled,
      "historicalMeasurements" to historicalMeasurements.toMap(),
      "responseCountRejected" to responseCountRejected,
      "responseLearning" to learned,
      "responseCountFailures" to countFailures.toMap(),
      "responseCountDisabledCommands" to disabledCounts.toList(),
      "otherParameterValuesRead" to false
    )
  }
}
