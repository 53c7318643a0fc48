/*
 * Lists the three access tiers a vehicle wrap can carry.
 */
package com.telnovel.tesla.model

enum class VehicleWrapAccess { FREE, VIP, LIMITED_FREE }
