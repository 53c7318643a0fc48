package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.telnovel.tesla.model.VehicleWrap

private class WrapEditorSpan(
    private val span: LazyGridItemSpanScope.(VehicleWrap) -> GridItemSpan,
    private val items: List<VehicleWrap>,
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {
    /**
     * Resolves a grid position to its wrap and applies the caller's span lambda in the same span
     * scope.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan =
        p1.span(items[p2])
}
