/*
 * Lists the two saved place kinds, home and work, each with a display title.
 */
package com.telnovel.tesla.app

enum class AddressSavedPlaceKind(val title: String) {
    HOME("家"),
    WORK("公司")
}
