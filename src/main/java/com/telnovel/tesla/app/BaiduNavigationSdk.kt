/*
 * Initializes the Baidu navigation engine on the main thread and lets later callers wait on the
 * same pending attempt. The map SDK must be ready first. A shared deferred completes only after
 * both the engine-success and auth-success callbacks have arrived, in either order. Either
 * failure, or an exception thrown by init, completes it exceptionally. Callers wait at most 20
 * seconds, and every attempt this code starts emits a signal on the route engine owner's
 * completed-operations flow when it finishes.
 */
package com.telnovel.tesla.app

import android.content.Context

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.IBaiduNaviManager
import com.baidu.navisdk.adapter.struct.BNaviInitConfig
import com.telnovel.tesla.data.emit

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object BaiduNavigationSdk {
    /**
     * Holds the current attempt. Once it completes, with either success or failure, a later call
     * may start a new one if the engine still reports not initialized.
     */
    private var initialization: CompletableDeferred<Unit>? = null

    suspend fun initialize(context: Context, apiKey: () -> String?) {
        // Running on the main dispatcher keeps the check and assignment of initialization on one
        // thread. No suspension happens between them.
        withContext(Dispatchers.Main.immediate) {
            initializeOnMain(context.applicationContext, apiKey)
        }
    }

    private suspend fun initializeOnMain(applicationContext: Context, apiKey: () -> String?) {
        val sdkReady = BaiduMapSdk.isReady(applicationContext, apiKey().orEmpty())
        AndroidNavigationDiagnostics.emit(
            "sdk_init_check",
            "map_ready" to sdkReady,
            "engine_ready" to BaiduNaviManagerFactory.getBaiduNaviManager().isInited
        )
        // Throws before touching the engine when the map SDK is not ready. The diagnostic above
        // has already recorded both states.
        check(sdkReady) { "baidu_sdk_unavailable" }

        val manager = BaiduNaviManagerFactory.getBaiduNaviManager()
        val existing = initialization
        // A new attempt starts only if none is pending; a pending attempt is simply awaited below.
        if (!manager.isInited && (existing == null || existing.isCompleted)) {
            val result = CompletableDeferred<Unit>()
            initialization = result
            // Runs on success, failure or cancellation of this attempt.
            result.invokeOnCompletion {
                BaiduRouteEngineOwner.completedOperations.tryEmit(Unit)
            }
            // This lock guards the two flags, which separate callbacks set in either order.
            val initializationSignal = Any()
            var authReady = false
            var engineReady = false
            @Suppress("DEPRECATION")
            try {
                @Suppress("DEPRECATION") manager.init(
                    applicationContext,
                    BNaviInitConfig.Builder()
                        .sdcardRootPath(applicationContext.filesDir.absolutePath)
                        .naviInitListener(object : IBaiduNaviManager.INaviInitListener {
                            override fun initSuccess() {
                                AndroidNavigationDiagnostics.emit("sdk_init_success")
                                synchronized(initializationSignal) {
                                    engineReady = true
                                    // Completes only if auth has already succeeded; otherwise
                                    // onAuthResult completes it later.
                                    if (authReady) result.complete(Unit)
                                }
                            }

                            override fun initStart() {
                                AndroidNavigationDiagnostics.emit("sdk_init_start")
                            }

                            override fun initFailed(code: Int) {
                                AndroidNavigationDiagnostics.emit(
                                    "sdk_init_failed",
                                    "code" to code
                                )
                                // A deferred completes once, so any later success or failure
                                // callback has no effect.
                                result.completeExceptionally(IllegalStateException("baidu_init_failed_$code"))
                            }

                            override fun onAuthResult(status: Int, message: String?) {
                                AndroidNavigationDiagnostics.emit("sdk_auth", "status" to status)
                                synchronized(initializationSignal) {
                                    // Any nonzero status counts as an auth failure.
                                    if (status != 0) {
                                        result.completeExceptionally(IllegalStateException("baidu_auth_failed_$status"))
                                    } else {
                                        authReady = true
                                        if (engineReady) result.complete(Unit)
                                    }
                                }
                            }
                        })
                        .build()
                )
            } catch (error: Exception) {
                // Failing the attempt here makes waiters rethrow the error instead of waiting for
                // the timeout.
                result.completeExceptionally(error)
                AndroidNavigationDiagnostics.emit(
                    "sdk_init_exception",
                    "error_class" to error.javaClass.simpleName
                )
            }
        }
        // Awaits whichever attempt is current, including one started by an earlier call. A failure
        // is rethrown, and after 20 s withTimeout throws TimeoutCancellationException.
        initialization?.let { withTimeout(20_000) { it.await() } }
        // Accessed for its side effect on the map manager.
        BaiduNaviManagerFactory.getMapManager().mapView
    }
}
