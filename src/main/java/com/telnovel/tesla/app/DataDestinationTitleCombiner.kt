/*
 * Passes the title through only on the data destination with no routes while the app is in the
 * foreground; otherwise returns null.
 */
package com.telnovel.tesla.app

internal class DataDestinationTitleCombiner {
    suspend fun combine(
        destination: AppDestination,
        routes: List<AppRoute>,
        applicationForeground: Boolean,
        title: String?,
    ): String? =
        title.takeIf {
            destination == AppDestination.DATA && routes.isEmpty() && applicationForeground
        }
}
