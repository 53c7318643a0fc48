/*
 * Returns the given session unchanged, ignoring the Boolean and Unit arguments.
 */
package com.telnovel.tesla.app

private class SessionPassthrough :
    suspend (DashboardLibrarySession, Boolean, Unit) -> DashboardLibrarySession {
    override suspend fun invoke(
        session: DashboardLibrarySession,
        changed: Boolean,
        unit: Unit,
    ): DashboardLibrarySession = session
}
