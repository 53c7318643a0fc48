package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.telnovel.tesla.R

internal object ComposableSingletons {

    internal object ThemeCatalogScreen {

        internal val emptyContent: @Composable () -> Unit = {}

        /**
         * requiredSize overrides the incoming constraints, so the image can measure past the box
         * before rotation.
         */
        internal val rotatedDashboardBackground: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Width and height are swapped because the image is rotated by 90 degrees.
        Image(
          painter = painterResource(id = R.drawable.navigation_dashboard_background),
          contentDescription = null,
          modifier = Modifier
            .requiredSize(
              width = maxHeight,
              height = maxWidth,
            )
            .graphicsLayer {
              // Rotation pivots on the layer's center, so the turned maxHeight-by-maxWidth image
              // exactly covers the maxWidth-by-maxHeight box.
              rotationZ = 90f
            },
          contentScale = ContentScale.Crop,
        )
      }
    }
}
