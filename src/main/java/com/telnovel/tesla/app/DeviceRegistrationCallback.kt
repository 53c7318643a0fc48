/*
 * Receives the U-Push registration result and, in a coroutine on the shared push scope, clears the
 * in-progress flag; a non-blank token on success is saved with its app key before the vendor
 * runtime is told and registration is synchronized.
 */
package com.telnovel.tesla.app

import android.app.Application
import com.umeng.message.api.UPushRegisterCallback
import com.telnovel.tesla.model.AppDiagnostics
import kotlinx.coroutines.launch

internal class DeviceRegistrationCallback(
    private val application: Application,
) : UPushRegisterCallback {
    override fun onSuccess(deviceToken: String) {
        UmengPushRuntime.scope.launch {
            UmengPushRuntime.deviceRegistrationInProgress = false
            // A blank token still clears the flag but stores nothing and starts no
            // synchronization.
            if (deviceToken.isBlank()) return@launch
            UmengPushRuntime.preferences(application).edit()
                .putString("device_token", deviceToken)
                .putString("device_token_app_key", "YOUR_UMENG_APP_KEY")
                .apply()
            UmengVendorPushRuntime.onPushRegistered(application)
            UmengPushRuntime.synchronizeRegistration(application)
        }
    }

    override fun onFailure(errorCode: String?, errorMessage: String?) {
        AppDiagnostics.w("MaodouPush", "U-Push device registration failed")
        UmengPushRuntime.scope.launch { UmengPushRuntime.deviceRegistrationInProgress = false }
    }
}
