/*
 * Stores the ordered home-control slot choices for each vehicle as a JSON array in app-private
 * preferences, using one preferences file per API environment and one key per valid VIN. read and
 * write both pass the slots through normalizeHomeControlSlots against the selectable identifiers,
 * so stored and returned lists follow the same rules. observe lets callers react when this
 * vehicle's key changes.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class HomeControlSelectionStore(
    context: Context,
    vin: String?,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "home-controls-${ApiServerSelection.environmentName(context)}",
        Context.MODE_PRIVATE,
    )

    // Only a well-formed 17-character VIN gets a storage key.
    private val key = vin?.uppercase()?.takeIf { it.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$")) }?.let {
        "$SelectionPrefix$it"
    }

    fun read(): List<String> {
        // With no valid VIN or no stored value, the defaults are normalized and returned instead.
        val values = key?.let { preferences.getString(it, null) }
            ?: return normalizeHomeControlSlots(defaultHomeControlIdentifiers, homeSelectableControlIdentifiers())
        // Malformed JSON yields an empty list, which is then normalized like any other input.
        return runCatching {
            val array = JSONArray(values)
            buildList {
                for (index in 0 until array.length()) {
                    // Blank entries and the text "null" become null slots, so gaps keep their
                    // positions.
                    add(array.optString(index).takeIf { it.isNotBlank() && it != "null" })
                }
            }
        }.getOrDefault(emptyList()).let {
            normalizeHomeControlSlots(it, homeSelectableControlIdentifiers())
        }
    }

    fun write(slots: List<String?>): Boolean {
        // Without a valid VIN nothing is written and false is returned.
        val storageKey = key ?: return false
        val normalized = normalizeHomeControlSlots(slots, homeSelectableControlIdentifiers())
        val array = JSONArray()
        normalized.forEach(array::put)
        // commit writes synchronously and returns whether the write succeeded.
        return preferences.edit().putString(storageKey, array.toString()).commit()
    }

    fun observe(onChange: () -> Unit): () -> Unit {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == key) {
                onChange()
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Callers must invoke the returned function to unregister the listener.
        return {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    private companion object {
        const val SelectionPrefix = "selected."
    }
}
