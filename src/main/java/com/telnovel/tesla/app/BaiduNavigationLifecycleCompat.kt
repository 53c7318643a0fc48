package com.telnovel.tesla.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Replaces the LifecycleRegistry of Baidu's guidance manager with a fresh one once its
 * lifecycle has reached DESTROYED, so guidance can be started again.
 */
internal fun prepareBaiduGuidanceLifecycle(manager: Any) {
    val lifecycleOwner = manager as? LifecycleOwner ?: return
    // Any state other than DESTROYED is left untouched, so repeated calls are harmless.
    if (lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) return

    // Locate the registry by its declared type rather than by field name.
    val field = manager.javaClass.declaredFields.single { field ->
        field.type == LifecycleRegistry::class.java
    }.apply { isAccessible = true }
    // A fresh registry starts at INITIALIZED; the check confirms the owner's lifecycle getter now
    // returns the replaced field.
    field.set(manager, LifecycleRegistry(lifecycleOwner))
    check(lifecycleOwner.lifecycle.currentState == Lifecycle.State.INITIALIZED) {
        "route_guidance_lifecycle_reset_failed"
    }
}
