/*
 * Map app targets for navigation launches, plus a generic geo handler.
 */
package com.telnovel.tesla.data

enum class ExternalNavigationProvider {
    AMAP,
    BAIDU,
    GOOGLE_MAPS,
    SYSTEM
}
