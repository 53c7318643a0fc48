/*
 * Decides which navigation session a foreground service should run. update turns the wanted
 * session and foreground flag into Start or Stop commands, and each Start gets a fresh id.
 * didStart and didStop act only when their id matches the pending request, so runningSession holds
 * a session only after a matching didStart and until the next change.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DashboardNavigationServiceRequests {
    sealed interface Command {
        data class Start(val id: Long) : Command
        data object Stop : Command
    }

    data class Request(val id: Long, val session: String)

    private var nextId = 0L
    private val activeSession = MutableStateFlow<String?>(null)
    val runningSession: StateFlow<String?> = activeSession.asStateFlow()
    var pending: Request? = null
        private set

    fun update(session: String?, foreground: Boolean): Command? {
        // Asking for the session already pending, or for null with nothing pending, yields no
        // command.
        if (session == pending?.session) return null
        if (session != null && foreground) {
            val request = Request(++nextId, session)
            pending = request
            // No session counts as running until didStart confirms the new request.
            activeSession.value = null
            return Command.Start(request.id)
        }
        // The session is gone or the app is in the background: Stop is returned only if a request
        // is pending, and that request is cleared first through didStop with its own id.
        val request = pending ?: return null
        didStop(request.id)
        return Command.Stop
    }

    fun didStart(id: Long) {
        // Confirmations for an older id, such as 2 after request 3 was issued, are ignored.
        pending?.takeIf { it.id == id }?.let { request ->
            activeSession.value = request.session
        }
    }

    fun didStop(id: Long?) {
        if (id != null && id == pending?.id) {
            pending = null
            activeSession.value = null
        }
    }
}
