/*
 * Remembers, once per process, whether the app had been opened before, and lets only the first
 * caller claim the prompt. Call recordAppOpening first, because hasPreviouslyOpenedApp reports
 * false until it has run.
 */
package com.telnovel.tesla.app

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

internal object NewUserBenefitProcessSession {
    private var appPreviouslyOpened: Boolean? = null
    private val shown = AtomicBoolean(false)

    @Synchronized
    fun recordAppOpening(context: Context) {
        if (appPreviouslyOpened == null) {
            appPreviouslyOpened = NewUserBenefitPersistence(context).recordAppOpening()
        }
    }

    @Synchronized
    fun hasPreviouslyOpenedApp(): Boolean {
        return appPreviouslyOpened == true
    }

    fun hasShownPrompt(): Boolean = shown.get()

    /**
     * Returns true for the first caller only, and false for every later call.
     */
    fun markPromptShownIfFirst(): Boolean = shown.compareAndSet(false, true)
}
