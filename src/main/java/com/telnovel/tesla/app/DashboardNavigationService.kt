/*
 * Runs a foreground service whose start and stop requests are tracked by one shared
 * DashboardNavigationServiceRequests held in the companion. update() asks that tracker for a
 * command: Start becomes startForegroundService with a request id, Stop becomes stopService, and
 * null does nothing. onStartCommand reports the delivered id back through didStart, and onDestroy
 * reports the pending id through didStop.
 */
package com.telnovel.tesla.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.telnovel.tesla.R
import kotlinx.coroutines.flow.StateFlow

/**
 * Foreground service that keeps a phone navigation session alive while the dashboard is in the
 * background. update() starts it for a session and stops it once there is none; runningSession
 * names the session it confirmed running.
 */
internal class DashboardNavigationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26. Creating a channel again with the same id
        // is allowed, so this can run on every start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.app_icon)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        // Called on every start command, because a service started through startForegroundService
        // must enter the foreground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, notification)
        // A missing intent or a missing extra reports -1 as the request id.
        requests.didStart(intent?.getLongExtra(EXTRA_REQUEST_ID, -1L) ?: -1L)
        // If the process is killed, the system does not recreate the service; it runs again only
        // once update() starts it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        requests.didStop(requests.pending?.id)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "dashboard_navigation"
        private const val NOTIFICATION_ID = 4107
        private const val EXTRA_REQUEST_ID = "request_id"
        private val requests = DashboardNavigationServiceRequests()

        val runningSession: StateFlow<String?> get() = requests.runningSession

        fun update(context: Context, session: String?, foreground: Boolean) {
            val intent = Intent(context, DashboardNavigationService::class.java)
            when (val command = requests.update(session, foreground)) {
                is DashboardNavigationServiceRequests.Command.Start ->
                    ContextCompat.startForegroundService(context, intent.putExtra(EXTRA_REQUEST_ID, command.id))
                DashboardNavigationServiceRequests.Command.Stop -> context.stopService(intent)
                null -> Unit
            }
        }
    }
}
