/*
 * Keeps the today-trip widget's state in private shared preferences, tied to an epoch that is
 * regenerated whenever the selected scope's fingerprint changes. selectScope must run first: it
 * wipes old entries, records the new fingerprint, environment, appearance scope and VIN, publishes
 * the epoch and refreshes the widget. Writers of summaries and appearance pass back the epoch they
 * captured, so callers from an earlier scope are ignored. Readers go through activeEpoch, which
 * hides everything unless the current policy is accepted and the stored environment still matches.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

internal object TodayTripWidgetStore {
    private const val Preferences = "today-trip-widget"
    private const val Session = "session"
    private const val Epoch = "epoch"
    private const val Environment = "environment"
    private const val Snapshot = "snapshot"
    private const val Appearance = "appearance"
    private const val AppearanceScope = "appearanceScope"
    private const val AppearanceVin = "appearanceVin"
    /**
     * Set only by selectScope, so it stays null until that runs and is not loaded from
     * preferences.
     */
    private val appearanceEpoch = MutableStateFlow<String?>(null)
    val appearanceEpochUpdates: StateFlow<String?> = appearanceEpoch.asStateFlow()
    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(Preferences, Context.MODE_PRIVATE)

    fun selectScope(context: Context, scope: TodayTripWidgetScope?): String? {
        // A scope from another server environment counts as no scope.
        val active = scope?.takeIf { it.session.environment == ApiServerSelection.environmentName(context) }
        // An unchanged fingerprint, including null for no scope both times, keeps the existing
        // epoch and stored data.
        if (preferences(context).getString(Session, null) == active?.fingerprint) {
            return preferences(context).getString(Epoch, null)
        }
        // A new scope starts a new epoch and drops everything stored for the old one.
        val epoch = active?.let { UUID.randomUUID().toString() }
        // commit writes synchronously, so the new epoch is stored before updateAll runs.
        preferences(context).edit()
            .clear()
            .putString(Session, active?.fingerprint)
            .putString(Epoch, epoch)
            .putString(Environment, active?.session?.environment)
            .putString(AppearanceScope, active?.appearanceScope)
            .putString(AppearanceVin, active?.session?.vin)
            .commit()
        appearanceEpoch.value = epoch
        TodayTripWidget.updateAll(context)
        return epoch
    }

    fun saveSummary(context: Context, epoch: String, date: TodayTripWidgetDate, value: TodayTripWidgetSummary?): Boolean {
        // Rejects writes for a past date, or from a caller whose captured epoch is no longer
        // active.
        if (date != TodayTripWidgetDate.current() || activeEpoch(context) != epoch) {
            return false
        }
        val encoded = value?.toJson()?.toString()
        // Identical JSON returns true without writing or refreshing the widget.
        if (preferences(context).getString(Snapshot, null) == encoded) {
            return true
        }
        // The outer apply is Kotlin's scope function; inside it, a null snapshot is committed
        // synchronously and a non-null one is written with the asynchronous Editor.apply.
        preferences(context).edit().putString(Snapshot, encoded).apply {
            if (encoded == null) {
                commit()
            } else {
                apply()
            }
        }
        TodayTripWidget.updateAll(context)
        return true
    }

    fun readSummary(context: Context, date: TodayTripWidgetDate, epoch: String? = null): TodayTripWidgetSummary? {
        val activeEpoch = activeEpoch(context) ?: return null
        // A given epoch must match the active one; passing none skips that check.
        if (date != TodayTripWidgetDate.current() || epoch != null && epoch != activeEpoch) {
            return null
        }
        val encoded = preferences(context).getString(Snapshot, null) ?: return null
        // Any exception while parsing or converting yields null.
        val candidate = runCatching {
            JSONObject(encoded).toTodayTripWidgetSummary(date)
        }.getOrNull()
        // A snapshot that fails to decode is removed, so later reads do not parse it again.
        if (candidate == null) {
            preferences(context).edit().remove(Snapshot).apply()
        }
        return candidate
    }

    /**
     * Returns null when the key has no account or VIN, or when its scope differs from the one
     * stored by selectScope; otherwise returns the active epoch, which may itself be null.
     */
    fun captureAppearanceEpoch(context: Context, key: VehicleAppearanceSnapshotKey): String? {
        val scope = widgetAppearanceScope(key.environment, key.account ?: return null, key.vin ?: return null)
        val activeEpoch = activeEpoch(context)
        return activeEpoch.takeIf { preferences(context).getString(AppearanceScope, null) == scope }
    }

    fun rememberAppearance(
        context: Context,
        key: VehicleAppearanceSnapshotKey,
        epoch: String?,
        appearanceRevision: Int,
    ) {
        // Drops the write if no epoch was captured or the appearance store's revision has changed
        // since the caller read it.
        if (epoch == null || appearanceRevision != Vehicle3DAppearanceStore.revision.value) return
        // Also drops it if the scope or epoch changed after capture.
        if (captureAppearanceEpoch(context, key) != epoch) return
        val fileName = key.fileName()
        // Refreshes the widget only when the stored file name actually changes.
        if (preferences(context).getString(Appearance, null) != fileName) {
            preferences(context).edit().putString(Appearance, fileName).apply()
            TodayTripWidget.updateAll(context)
        }
    }

    fun clearAppearance(context: Context, vin: String?) {
        // Clears only an appearance recorded for this same VIN; a null VIN clears nothing.
        if (
            vin != null &&
            preferences(context).getString(AppearanceVin, null) == vin &&
            preferences(context).contains(Appearance)
        ) {
            preferences(context).edit().remove(Appearance).apply()
            TodayTripWidget.updateAll(context)
        }
    }

    fun readAppearance(context: Context): String? {
        // No active epoch means no appearance, even if a file name is still stored.
        activeEpoch(context) ?: return null
        // Only a name of 64 lowercase hex characters followed by .png is returned; anything else
        // reads as null.
        return preferences(context).getString(Appearance, null)
            ?.takeIf { it.matches(Regex("[0-9a-f]{64}\\.png")) }
    }

    // The stored epoch only counts while the current policy is accepted and the environment still matches.
    private fun activeEpoch(context: Context): String? {
        if (!AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy()) {
            return null
        }
        val preferences = preferences(context)
        val environmentMatches =
            preferences.getString(Environment, null) == ApiServerSelection.environmentName(context)
        return if (environmentMatches) {
            preferences.getString(Epoch, null)
        } else {
            null
        }
    }
}
