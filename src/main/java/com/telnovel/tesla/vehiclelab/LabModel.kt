/*
 * Pairs a model identifier with its display title as a value type.
 */
package com.telnovel.tesla.vehiclelab

data class LabModel(val identifier: String, val title: String)
