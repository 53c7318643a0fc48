/*
 * Lists the four kinds of value a vehicle control parameter can hold.
 */
package com.telnovel.tesla.model

enum class VehicleControlParameterType {
    BOOLEAN,
    INTEGER,
    DECIMAL,
    ENUM
}
