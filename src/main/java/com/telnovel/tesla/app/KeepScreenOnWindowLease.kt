/*
 * Reference-counts keep-screen-on requests per window. Each acquire sets FLAG_KEEP_SCREEN_ON and
 * returns a Closeable, and the last close clears the flag unless it was already set before the
 * first lease. State sits in a weak map, locked on the map itself.
 */
package com.telnovel.tesla.app

import android.view.Window
import android.view.WindowManager
import java.io.Closeable
import java.util.WeakHashMap

object KeepScreenOnWindowLease {
    private val states = WeakHashMap<Window, WindowState>()

    fun acquire(window: Window): Closeable {
        synchronized(states) {
            // The flag's prior state is sampled only when no lease is outstanding for this window.
            val state = states.getOrPut(window) {
                WindowState(
                    wasAlreadyEnabled =
                        (
                            window.attributes.flags and
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            ) == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                )
            }
            state.leaseCount++
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        var released = false
        return Closeable {
            synchronized(states) {
                // Makes each close idempotent, so closing twice cannot decrement another lease's
                // count.
                if (released) {
                    return@Closeable
                }
                released = true
                val state = states[window] ?: return@Closeable
                state.leaseCount--
                if (state.leaseCount == 0) {
                    states.remove(window)
                    // Leave the flag alone if it was set before the first lease.
                    if (!state.wasAlreadyEnabled) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            }
        }
    }

    private data class WindowState(
        val wasAlreadyEnabled: Boolean,
        var leaseCount: Int = 0,
    )
}
