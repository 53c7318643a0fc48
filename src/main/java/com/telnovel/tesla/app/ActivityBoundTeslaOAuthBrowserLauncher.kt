/*
 * Keeps a weak reference to the current Activity so OAuth browser requests can be opened from it
 * without holding it alive. attach and detach bracket the Activity's lifetime. launch returns
 * false when no live, unfinished Activity is attached.
 */
package com.telnovel.tesla.app

import android.app.Activity
import com.telnovel.tesla.auth.TeslaOAuthBrowserLauncher
import com.telnovel.tesla.auth.TeslaOAuthBrowserRequest
import com.telnovel.tesla.vehiclemanagement.CustomTabsTeslaOAuthBrowserLauncher
import java.lang.ref.WeakReference

internal class ActivityBoundTeslaOAuthBrowserLauncher : TeslaOAuthBrowserLauncher {
    /**
     * Volatile so a launch on another thread sees the latest attach or detach.
     */
    @Volatile
    private var activityReference: WeakReference<Activity>? = null

    fun attach(activity: Activity) {
        activityReference = WeakReference(activity)
    }

    fun detach(activity: Activity) {
        // Clears only when the same instance detaches, so a late detach from an old Activity
        // cannot drop a newer one.
        if (activityReference?.get() === activity) {
            activityReference?.clear()
            activityReference = null
        }
    }

    override fun launch(request: TeslaOAuthBrowserRequest): Boolean {
        val activity = activityReference?.get()
        return activity?.takeUnless { it.isFinishing || it.isDestroyed }
            ?.let { CustomTabsTeslaOAuthBrowserLauncher(it).launch(request) }
            ?: false
    }
}
