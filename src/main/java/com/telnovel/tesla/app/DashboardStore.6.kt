package com.telnovel.tesla.app

import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.network.DashboardLibraryAction
import com.telnovel.tesla.network.PhoneAccountException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class DashboardStore internal constructor(
    phoneAccount: PhoneAccountRepository,
    baseUrl: String,
    otherBrand: Boolean,
    private val parameters: Map<String, String>,
    private val libraryMutationContext: (String) -> DashboardLibraryMutationContext
) {
    private val phoneAccount: PhoneAccountRepository
    private val baseUrl: String
    private val otherBrand: Boolean
    private val mutableCatalog: MutableStateFlow<DashboardStoreCatalog>
    private val libraryMutex: Mutex
    val favorites: StateFlow<DashboardFavorites?>

    /**
     * Changes the favorites list under the library mutex, checking the session and the
     * ownership of the library before the edit is sent.
     */
    private suspend fun changeFavorites(
        action: DashboardLibraryAction,
        id: String? = null,
        expectedSession: DashboardLibrarySession? = null,
        edit: JSONObject? = null,
        ownsRequest: () -> Boolean = { true }
    ) {
        // A mutation context is taken only for actions that read back after failure and carry an
        // expected session with an owner; otherwise it stays null and ownership rests on
        // ownsRequest alone.
        val mutationContext = when {
            action.readsBackAfterFailure && expectedSession != null ->
                expectedSession.owner?.let(libraryMutationContext)

            else -> null
        }
        libraryMutex.withLock {
            // The request still owns the library and, if a mutation context was taken,
            // that context still matches this store and the owner.
            fun ownsContext(owner: String): Boolean =
                ownsRequest() && (mutationContext == null ||
                    mutationContext.baseUrl == baseUrl &&
                    (mutationContext.vehicleBrand != "Tesla") == otherBrand &&
                    libraryMutationContext(owner) == mutationContext)

            /** Requires: ownership is checked while the serialized library mutex is held. */
            if (!ownsRequest()) throw CancellationException("dashboard_preview_changed")
            sessionChanged()
            val current = currentFavorites() ?: throw PhoneAccountException("dashboard_library_conflict", 409)
            if (expectedSession != null && current.session != expectedSession) {
                throw PhoneAccountException("dashboard_library_conflict", 409)
            }
            val owner = current.owner
            // With no owner, LIST ends quietly; other actions fail with 409 when the phone account
            // still reports an owner, else with 401.
            if (owner == null) {
                if (action != DashboardLibraryAction.LIST) {
                    if (phoneAccount.state.value.dashboardLibrarySession().owner != null) {
                        throw PhoneAccountException("dashboard_tesla_account_mismatch", 409)
                    }
                    throw PhoneAccountException("phone_session_required", 401)
                }
                return
            }
            if (!ownsContext(owner)) {
                throw PhoneAccountException("dashboard_library_conflict", 409)
            }
            val body = JSONObject(parameters).put("library_resource_version", 1)
            if (id != null) {
                body.put("themeId", id).put("requestId", UUID.randomUUID().toString())
            }
            // Edit keys are copied last, so they overwrite parameters, themeId and requestId.
            edit?.keys()?.forEach { key -> body.put(key, edit.get(key)) }
            if (action == DashboardLibraryAction.REMOVE) {
                // REMOVE carries the revision seen under the mutex, so the server can reject it if
                // the list changed since.
                body.put("expectedRevision", current.revision)
            }
            val catalog = mutableCatalog.value
            // Every action except ADD allows an older client; ADD allows one only when the catalog
            // has an entry with this id and no web value.
            val allowOlderClient = action != DashboardLibraryAction.ADD ||
                catalog.entries.any { it.id == id && it.web == null }
            runDashboardLibraryMutationWithReadback(
                action,
                { ownsContext(owner) && currentFavorites()?.session == current.session },
                {
                    val latest = currentFavorites()?.takeIf { it.session == current.session }
                        ?: error("dashboard_account_changed")
                    val readBack = JSONObject(parameters)
                    // The read-back repeats the version field only when the edit body has it.
                    if (body.has("library_resource_version")) {
                        readBack.put("library_resource_version", 1)
                    }
                    requestFavorites(
                        action = DashboardLibraryAction.LIST,
                        body = readBack,
                        current = latest,
                        allowOlderClient = false,
                        ownsContext = { ownsContext(owner) }
                    )
                },
                {
                    requestFavorites(
                        action = action,
                        body = body,
                        current = current,
                        allowOlderClient = allowOlderClient,
                        ownsContext = { ownsContext(owner) }
                    )
                }
            )
        }
    }
}
