/*
 * Exposes the current session snapshot as an observable state flow.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionSnapshot
import kotlinx.coroutines.flow.StateFlow

interface SessionRepository {
    val session: StateFlow<SessionSnapshot>
}
