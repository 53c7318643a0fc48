/*
 * Content type for portrait items: reads the item, so a bad index throws, then returns null for
 * every index.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme

private class PortraitItemContentTypeLambda(
    private val items: List<DashboardTheme>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
