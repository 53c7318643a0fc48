/*
 * Reads and saves the pending deletion target; saving null clears it.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaAccountDeletionTarget

interface TeslaAccountDeletionStore {
    fun read(): TeslaAccountDeletionTarget?
    fun save(target: TeslaAccountDeletionTarget?)
}
