/*
 * Holds the user's choice of up to six home controls per VIN. It cleans and toggles that list and
 * lays it out as a fixed three-by-two grid. The composable reads the list from a per-VIN store and
 * keeps it current while the store changes.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

internal val defaultHomeControlIdentifiers: List<String> = listOf(
    "vehicle_lock",
    "climate",
    "charging",
    "sentry_mode",
    "front_trunk",
    "rear_trunk",
)

// Keeps the first occurrence of each allowed identifier, at most six.
internal fun normalizeHomeControlSlots(values: List<String?>, allowed: Set<String>): List<String> {
    val seen = LinkedHashSet<String>()
    return values.mapNotNull { identifier ->
        identifier?.takeIf { it in allowed && seen.add(it) }
    }
        .take(6)
}

/**
 * Removes the identifier if it is present. Otherwise it appends it, returning null when six slots
 * are already filled.
 */
internal fun toggleHomeControlSlot(slots: List<String?>, identifier: String): List<String>? {
    val filtered = slots.filterNotNull()
    return if (identifier in filtered) {
        filtered.filterNot { it == identifier }
    } else {
        filtered.takeIf { it.size < 6 }?.plus(identifier)
    }
}

/**
 * Always three rows of two, with nulls padding any gaps, so four controls give
 * [[a,b],[c,d],[null,null]].
 */
internal fun <T> homeControlGridRows(controls: List<T>): List<List<T?>> =
    (0..5).map(controls::getOrNull).chunked(2)

@Composable
internal fun rememberHomeControlSlots(vin: String): List<String> {
    val context = LocalContext.current.applicationContext
    val environment = ApiServerSelection.environmentName(context)
    // The environment is part of the key but is not passed to the store, so switching environments
    // still creates a fresh store.
    val store = remember(context, vin, environment) { HomeControlSelectionStore(context, vin) }
    val slots = remember(store) {
        mutableStateOf(store.read())
    }
    DisposableEffect(store) {
        val unregister = store.observe { slots.value = store.read() }
        // Reading again after registering catches any change made between the first read and the
        // start of observation.
        slots.value = store.read()
        onDispose(unregister)
    }
    return slots.value
}
