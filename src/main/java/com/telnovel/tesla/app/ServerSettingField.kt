/*
 * Lists the server-side settings, each with the key string it is sent under.
 */
package com.telnovel.tesla.app

enum class ServerSettingField(val wireKey: String) {
    HAS_ETC("has_etc"),
    TRIP_RECORDING("trip_recording_enabled"),
    TRIP_PLACE_NAMES("trip_place_names_enabled"),
}
