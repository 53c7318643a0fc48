/*
 * Ties phone location updates to one page, and retire() deactivates it permanently.
 */
package com.telnovel.tesla.app

internal class AddressSearchPhoneLease(val page: AddressSearchPage) {
    var active = true
        private set

    fun retire() {
        active = false
    }
}
