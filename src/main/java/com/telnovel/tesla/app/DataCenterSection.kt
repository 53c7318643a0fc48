/*
 * The two data center tabs: trips and charging.
 */
package com.telnovel.tesla.app

enum class DataCenterSection {
    TRIPS,
    CHARGING,
}
