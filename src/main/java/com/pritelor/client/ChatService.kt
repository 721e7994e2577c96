/*
 * Runs as a foreground service that shows a low-importance ongoing notification and does nothing
 * else; it offers no binding. The companion's start and stop are the entry points, and start goes
 * through startForegroundService, so onStartCommand has to reach startForeground promptly.
 */
package com.pritelor.client

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** Foreground service that keeps the process, and so ChatRepo's socket, alive while logged in. */
class ChatService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists keeps the existing one, so this can run on
        // every start command.
        val channel = NotificationChannel(CHANNEL_ID, "后台连接", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("保持连接中")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // The type given here must be one of those the manifest declares for this service.
        ServiceCompat.startForeground(this, NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // START_STICKY asks the system to recreate the service after killing it, then with a null
        // intent, which this method never reads.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "connection"
        private const val NOTIFY_ID = 2

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ChatService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ChatService::class.java))
        }
    }
}
