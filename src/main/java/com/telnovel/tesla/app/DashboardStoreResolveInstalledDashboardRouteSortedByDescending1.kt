/*
 * Orders store entries so that the one whose theme id equals preferredId comes first.
 */
package com.telnovel.tesla.app

import kotlin.comparisons.compareValues

internal class DashboardStoreResolveInstalledDashboardRouteSortedByDescending1<T>(
    private val preferredId: String,
) : Comparator<T> {
    /**
     * The arguments are swapped, so a preferred first entry compares false against true and sorts
     * ahead.
     */
    override fun compare(first: T, second: T): Int = (compareValues(
        (second as DashboardStoreEntry).theme.id == preferredId,
        (first as DashboardStoreEntry).theme.id == preferredId))
}
