/*
 * A Compose Shape whose outline is always a circle with a fixed center and radius, ignoring the
 * size, layout direction and density it is given.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

private class BrandPortalShape(
  private val center: Offset,
  private val radius: Float,
) : Shape {
  override fun createOutline(
    size: Size,
    layoutDirection: LayoutDirection,
    density: Density,
  ): Outline =
    Outline.Generic(
      Path().apply {
        // The oval's bounds run from center minus radius to center plus radius on both axes; for
        // example, center (50, 50) and radius 10 give (40, 40) to (60, 60).
        addOval(Rect(center - Offset(radius, radius), center + Offset(radius, radius)))
      },
    )
}
