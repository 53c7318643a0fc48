/*
 * Exposes the held MainViewModel's createTeslaAccountDeletion as a no-argument function. Each call
 * forwards to it again, and nothing is cached here.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.TeslaAccountDeletionPage

internal class CreateTeslaAccountDeletionReference(private val target: MainViewModel) :
    () -> TeslaAccountDeletionPage {
        override fun invoke(): TeslaAccountDeletionPage = target.createTeslaAccountDeletion()
    }
