/*
 * Adapts an index-and-theme key function to an index-only key by looking up the theme in the list.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme

private class PortraitItemKeyLambda(
    private val key: (index: Int, theme: DashboardTheme) -> Any,
    private val items: List<DashboardTheme>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
