package com.telnovel.tesla.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * PackageInstaller status target of the update session that AppUpdateRuntime commits. The runtime
 * checks the session id and handles every status, including the pending user confirmation.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppUpdateRuntime.get(context).onInstallResult(intent)
    }
}
