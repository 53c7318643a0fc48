package com.telnovel.tesla.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.telnovel.tesla.model.LocationAvailability

/**
 * Returns the action behind a "use my location" control: with precise permission held it asks for
 * a fix, or opens the location settings while the service is off; otherwise it asks for
 * permission and reports the answer, asking for a fix once it is granted. Inactive pages do nothing.
 */
@Composable
internal fun rememberFeaturePhoneLocationRequest(
    active: Boolean,
    availability: LocationAvailability?,
    onPermissionResult: (Boolean) -> Unit,
    requestLocationOnEnable: Boolean = false,
    onLocationRequested: () -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val currentActive = rememberUpdatedState(active)
    val currentAvailability = rememberUpdatedState(availability)
    val currentPermissionResult = rememberUpdatedState(onPermissionResult)
    val currentLocationRequested = rememberUpdatedState(onLocationRequested)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        currentPermissionResult.value(granted)
        if (granted && currentActive.value) currentLocationRequested.value()
    }
    // Becoming active with precise permission already held asks for a fix at once when requested.
    LaunchedEffect(active, requestLocationOnEnable) {
        if (active && requestLocationOnEnable &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            currentLocationRequested.value()
        }
    }
    return remember(context, launcher) {
        {
            if (currentActive.value) {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                when {
                    !granted -> launcher.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    )
                    currentAvailability.value == LocationAvailability.SERVICE_DISABLED ->
                        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    else -> currentLocationRequested.value()
                }
            }
        }
    }
}
