/*
 * Parses raw gear values into FleetGearObservation and decides whether a new observation may
 * supersede the current one. Only P, R, N and D are accepted, in any case, with ISO-8601 instant
 * strings.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.FleetGearObservation
import java.time.Instant
import java.util.Locale

internal fun decodeFleetGearObservation(
    gear: Any?,
    changedAt: Any?,
    observedAt: Any? = null,
): FleetGearObservation? {
    fun date(value: Any?): Instant? =
        (value as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() }

    val gearRaw = gear as? String ?: return null
    val normalized = gearRaw.uppercase(Locale.ROOT)
    if (normalized !in setOf("P", "R", "N", "D")) return null
    val changed = date(changedAt) ?: return null
    // A missing or unparseable observedAt falls back to changedAt, so it is never earlier.
    val observed = date(observedAt) ?: changed
    if (observed.isBefore(changed)) return null
    return FleetGearObservation(normalized, changed, observed)
}

internal fun FleetGearObservation.canReplace(
    current: FleetGearObservation?,
    now: Instant,
    fromCache: Boolean,
): Boolean {
    if (gear !in setOf("P", "R", "N", "D")) return false
    // Observations more than 30 seconds ahead of now are rejected, which allows for small clock
    // differences.
    if (observedAt.isBefore(changedAt) || observedAt.isAfter(now.plusSeconds(30))) return false
    // Cached park observations are not subject to the age limit.
    if (!(fromCache && gear == "P") && observedAt.isBefore(now.minusSeconds(120))) return false
    if (current == null) return true
    // A strictly newer observedAt always wins. On an exact tie with the same gear, the earlier
    // changedAt wins; a tie with a different gear never replaces.
    if (observedAt.isAfter(current.observedAt)) return true
    if (observedAt != current.observedAt) return false
    if (gear == current.gear) return changedAt.isBefore(current.changedAt)
    return false
}
