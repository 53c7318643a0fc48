package com.telnovel.tesla.app

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Tracks the Activity currently hosting Baidu's route guidance presentation.
 */
internal object BaiduNavigationActivityHost {
    private var activity = WeakReference<Activity?>(null)

    var presentationActive = false
        private set

    fun attach(value: Activity) {
        activity = WeakReference(value)
        presentationActive = true
    }

    fun pause(value: Activity) {
        // Only the tracked Activity changes state, so a stale instance pausing or detaching after
        // a newer attach leaves the newer one active.
        if (activity.get() === value) presentationActive = false
    }

    fun detach(value: Activity) {
        if (activity.get() === value) {
            activity.clear()
            presentationActive = false
        }
    }

    /** Returns the host only while it is neither finishing nor destroyed. */
    fun current(): Activity? = activity.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
}
