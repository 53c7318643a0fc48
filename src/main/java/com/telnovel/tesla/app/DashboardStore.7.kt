package com.telnovel.tesla.app

import android.content.SharedPreferences
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.network.DashboardLibraryAction
import com.telnovel.tesla.network.PhoneAccountException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

class DashboardStore private constructor(
    private val phoneAccount: PhoneAccountRepository,
    private val cache: SharedPreferences,
) {
    private val mutableFavorites = MutableStateFlow(DashboardFavorites())
    val favorites: StateFlow<DashboardFavorites> = mutableFavorites.asStateFlow()

    private suspend fun requestFavorites(
        action: DashboardLibraryAction,
        body: JSONObject,
        current: DashboardFavorites,
        allowOlderClient: Boolean,
        ownsContext: () -> Boolean = { true },
    ): DashboardFavorites {
        // Fails when the coroutine was cancelled or the caller no longer owns the request.
        fun checkContext(context: CoroutineContext, ownsContext: () -> Boolean) {
            context.ensureActive()
            check(ownsContext()) { "dashboard_account_changed" }
        }

        val context = coroutineContext
        checkContext(context, ownsContext)
        val owner = requireNotNull(current.owner)
        // A request that never carried the resource version already counts as android-native-only.
        var androidNativeOnly = !body.has("library_resource_version")
        val result = try {
            phoneAccount.dashboardLibrary(action, body, owner, current.generation)
        } catch (error: PhoneAccountException) {
            // Only a client-invalid rejection may be retried, and only when the caller allows the
            // older format.
            if (
                error.reasonCode != "dashboard_client_invalid" ||
                !allowOlderClient
            ) {
                throw error
            }
            checkContext(context, ownsContext)
            check(owns(current)) { "dashboard_account_changed" }
            // Retry as an older client that does not know the resource version field.
            body.remove("library_resource_version")
            androidNativeOnly = true
            phoneAccount.dashboardLibrary(action, body, owner, current.generation)
        }
        checkContext(context, ownsContext)
        // Decoding reads this flag, so it must be set before decodeFavorites runs.
        result.put("androidNativeOnly", androidNativeOnly)
        sessionChanged()
        // The account may have changed during the request, so ownership is checked again before
        // anything is published.
        check(owns(current)) { "dashboard_account_changed" }
        val favorites = decodeFavorites(result, current)
        // Returning the same instance means the response was older than the current state, so
        // nothing is published or cached.
        if (favorites === current) {
            return current
        }
        mutableFavorites.value = favorites
        val cachedResult = JSONObject()
            .put("libraryRevision", favorites.revision)
            .put("libraryItems", result.getJSONArray("libraryItems"))
            .put("androidNativeOnly", androidNativeOnly)
        cache
            .edit()
            .putString("favorites:${selectionKey(owner)}", cachedResult.toString())
            .apply()
        return favorites
    }

    @Throws(JSONException::class)
    private fun decodeFavorites(
        result: JSONObject,
        current: DashboardFavorites,
    ): DashboardFavorites {
        val revision = result.opt("libraryRevision") as? Number
            ?: error("dashboard_library_invalid")
        val nextRevision = revision.toLong()
        if (nextRevision < 0) {
            error("dashboard_library_invalid")
        }
        // Stale responses are ignored, while an equal revision still replaces the items. For
        // example, revision 5 against current 7 returns current unchanged.
        if (nextRevision < current.revision) {
            return current
        }
        val entries = result.getJSONArray("libraryItems")
        val items = entries.objects().mapNotNull { item ->
            val id = item.optString("themeId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Only a JSON boolean true counts as available.
            val available = item.opt("available") == true
            val themePayload = item.optJSONObject("theme")
            val decodedIdentity = themePayload
                ?.let { decode(it) }
                ?.takeIf { entry -> entry.id == id }
            // In android-native-only mode, any entry with a web part is dropped.
            val decoded = decodedIdentity?.takeIf { entry ->
                !result.optBoolean("androidNativeOnly") || entry.web == null
            }
            // Keep the previously known entry when the server sent no usable theme.
            val cached = decoded
                ?: current.items.find { it.id == id }?.entry
            DashboardFavorite(
                id = id,
                entry = cached,
                available = available && decoded != null,
            )
        }.distinctBy { it.id }
        return current.copy(
            revision = nextRevision,
            items = items,
            loaded = true,
        )
    }

}
