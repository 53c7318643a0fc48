/*
 * Scope sets for reading vehicle location and for sending vehicle commands.
 */
package com.telnovel.tesla.app

internal val FinderVehicleLocationScopes = setOf("vehicle_device_data", "vehicle_location")
internal val FinderVehicleCommandScopes = setOf("vehicle_cmds")
