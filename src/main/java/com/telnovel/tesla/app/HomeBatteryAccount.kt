/*
 * Records which owner the home battery card state currently belongs to.
 */
package com.telnovel.tesla.app

internal class HomeBatteryAccount(
    internal val owner: HomeControlOwner,
)
