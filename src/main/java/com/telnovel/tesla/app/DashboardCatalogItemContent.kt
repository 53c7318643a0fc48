/*
 * Renders one favorite card in a lazy grid and picks a modifier for it. The card being dragged
 * gets a graphics layer, cards in edit mode get item placement animation, and all others get an
 * empty modifier. The chosen modifier is handed, with the item, to the caller's content lambda.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
internal fun LazyGridItemScope.DashboardCatalogItemContent(
    items: List<Any?>,
    movement: DashboardFavoriteDrag?,
    gridState: LazyGridState,
    editing: Boolean,
    content: @Composable (DashboardFavorite, Modifier) -> Unit,
    itemIndex: Int,
) {
    // Every entry in items must be a DashboardFavorite and itemIndex must be in range, or this
    // line throws.
    val item = items[itemIndex] as DashboardFavorite
    val drag = movement
    val movementModifier = if (drag != null && drag.itemId == item.id) {
        // The dragged card is drawn above the others and eases back as it drops.
        Modifier
            .zIndex(1f)
            .graphicsLayer(
                remember<GraphicsLayerScope.() -> Unit>(drag, gridState) {
                    {
                        // amount shrinks as dropProgress grows; for example, a dropProgress of
                        // 0.25 gives 0.75, which scales the offset and shadow to three quarters.
                        val amount = 1f - drag.dropProgress
                        val offset = drag.translation(gridState)
                        translationX = offset.x * amount
                        translationY = offset.y * amount
                        shape = RoundedCornerShape(16.dp)
                        shadowElevation = 8.dp.toPx() * amount
                    }
                }
            )
    } else if (editing) {
        // Placement animation is used only for cards that are not being dragged, so it does not
        // act on the dragged card's own offset.
        with(this) { Modifier.animateItem() }
    } else {
        Modifier
    }
    content(item, movementModifier)
}
