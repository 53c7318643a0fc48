/*
 * Holds a control's id, its title and the ControlTarget entries it lists.
 */
package com.telnovel.tesla.vehiclelab

data class LabControl(
    val id: String,
    val title: String,
    val targets: List<ControlTarget>
)
