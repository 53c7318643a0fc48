package com.telnovel.tesla

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnovel.tesla.app.AndroidBetaLaunchGate
import com.telnovel.tesla.app.AndroidBetaRuntime
import com.telnovel.tesla.data.AndroidBetaAccessState
import com.telnovel.tesla.data.NetworkAndroidBetaAccessRepository
import com.telnovel.tesla.ui.theme.MaodouTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var betaRepository: NetworkAndroidBetaAccessRepository? = null
    private var showLaunchBranding: Boolean = false

    private fun startBetaAccess(skipInitialDeepLink: Boolean) {
        // Creation failures are swallowed here, so a null repository means the gate shows the
        // unavailable state rather than crashing.
        val repository = runCatching { AndroidBetaRuntime.create(applicationContext) }.getOrNull()
        betaRepository = repository
        // The gate is shown before the null check, so the UI appears even with no repository.
        showBetaGate(skipInitialDeepLink)
        repository ?: return
        lifecycleScope.launch {
            // Collection stops when the activity leaves STARTED and restarts when it returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectBetaAccess(repository, this@MainActivity)
            }
        }
    }

    fun showBetaGate(skipInitialDeepLink: Boolean) {
        setContent {
            MaodouTheme {
                val repository = betaRepository
                // Without a repository the gate shows the service as unavailable
                val state = repository?.state?.collectAsStateWithLifecycle()?.value
                    ?: AndroidBetaAccessState(allowed = false, reason = "beta_service_unavailable")
                LaunchedEffect(startingWindowRemoved) { startupCheck(getPendingIntent(), ::handleIntent) }
                // Reruns whenever access flips or launchBrandingPresented changes.
                LaunchedEffect(state.allowed, launchBrandingPresented) { showBetaGateAccess(state, ::handleIntent, skipInitialDeepLink) }
                AndroidBetaLaunchGate(
                    access = state,
                    onCodeSubmitted = { code ->
                        lifecycleScope.launch { repository?.let { submitBetaCode(it, code) } }
                    },
                    onRetry = {
                        if (repository == null) {
                            // With no repository to retry through, the activity is recreated
                            // instead.
                            recreate()
                        } else {
                            lifecycleScope.launch { retryBetaAccess(repository) }
                        }
                    },
                    onFinish = ::finishAffinity,
                    showLaunchBranding = showLaunchBranding,
                )
            }
        }
    }
}
