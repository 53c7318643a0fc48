/*
 * Two-valued enum telling HOME_CARD apart from MAP_PAGE; neither constant carries data or
 * behaviour.
 */
package com.telnovel.tesla.app

enum class FinderPhoneTrackingOwner {
    HOME_CARD,
    MAP_PAGE
}
