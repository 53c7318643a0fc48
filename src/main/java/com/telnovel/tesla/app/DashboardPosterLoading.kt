/*
 * Loads a poster's bitmap from the repository and publishes it as PosterArtwork, with a null image
 * when nothing loads.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.asImageBitmap

private suspend fun ProduceStateScope<PosterArtwork>.loadDashboardPoster(
    repository: DashboardPosterRepository,
    poster: DashboardPoster,
) {
    value = PosterArtwork(repository.load(poster)?.asImageBitmap())
}
