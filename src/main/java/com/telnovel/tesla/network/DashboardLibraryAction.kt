/*
 * Maps each library action to its lower-case route string.
 */
package com.telnovel.tesla.network

internal enum class DashboardLibraryAction(val route: String) {
    LIST("list"),
    ADD("add"),
    REMOVE("remove"),
    EDIT("edit"),
    IMPORT("import"),
}
