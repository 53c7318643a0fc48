/*
 * Opens an OAuth authorization URL in a Custom Tab hosted by the given activity and reports the
 * outcome as a Boolean instead of throwing. launch passes the request's URL and ephemeral
 * preference to launchUrl. launchUrl builds the tab intent, looks up which app handles the URL,
 * and sends the intent to a vendor custom-tabs action when that app is the stock browser package.
 * If that redirected launch finds no activity, it retries as a plain view intent. Any remaining
 * ActivityNotFoundException or SecurityException returns false.
 */
package com.telnovel.tesla.vehiclemanagement

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import com.telnovel.tesla.auth.TeslaOAuthBrowserLauncher
import com.telnovel.tesla.auth.TeslaOAuthBrowserRequest

class CustomTabsTeslaOAuthBrowserLauncher(
    private val activity: Activity
) : TeslaOAuthBrowserLauncher {

    override fun launch(request: TeslaOAuthBrowserRequest): Boolean {
        return launchUrl(request.authorizationUrl, request.preferEphemeralBrowsing)
    }

    fun launchUrl(authorizationUrl: String, preferEphemeralBrowsing: Boolean = false): Boolean = try {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .build()

        if (preferEphemeralBrowsing) {
            // The flag is a raw intent extra keyed by the constant below, added only when the
            // caller asks for ephemeral browsing.
            customTabsIntent.intent.putExtra(ENABLE_EPHEMERAL_BROWSING, true)
        }

        val oauthUri = Uri.parse(authorizationUrl)
        // Resolves the activity that would take a plain VIEW of the URL; a null result leaves the
        // intent unchanged.
        val defaultBrowserPackage = activity.packageManager
            .resolveActivity(Intent(Intent.ACTION_VIEW, oauthUri), PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName

        // The stock browser on some devices only opens custom tabs through its own action.
        if (defaultBrowserPackage == MI_BROWSER_PACKAGE) {
            customTabsIntent.intent.action = MI_BROWSER_CUSTOM_TABS_ACTION
            customTabsIntent.intent.setPackage(MI_BROWSER_PACKAGE)
        }

        try {
            customTabsIntent.launchUrl(activity, oauthUri)
        } catch (error: ActivityNotFoundException) {
            // Only the redirected stock-browser intent gets a retry; any other failure goes to the
            // outer catch, which returns false.
            if (defaultBrowserPackage != MI_BROWSER_PACKAGE) {
                throw error
            }
            // Fall back to a plain view intent when the stock browser's custom tabs action is missing.
            customTabsIntent.intent.action = Intent.ACTION_VIEW
            // Clearing the package and restoring ACTION_VIEW undoes both redirect changes, so the
            // system may pick any handler.
            customTabsIntent.intent.setPackage(null)
            customTabsIntent.launchUrl(activity, oauthUri)
        }
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    private companion object {
        const val ENABLE_EPHEMERAL_BROWSING = "androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING"
        const val MI_BROWSER_PACKAGE = "com.android.browser"
        const val MI_BROWSER_CUSTOM_TABS_ACTION = "com.android.browser.CUSTOM_TABS"
    }
}
