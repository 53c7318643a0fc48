/*
 * Returns a lambda that maps an index to its wrap in items and applies span in the same scope.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.telnovel.tesla.model.VehicleWrap

private fun wrapEditorSpan(
    span: LazyGridItemSpanScope.(VehicleWrap) -> GridItemSpan,
    items: List<VehicleWrap>,
): LazyGridItemSpanScope.(Int) -> GridItemSpan = { index -> span(items[index]) }
