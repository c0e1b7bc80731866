package inc.maple.device.core.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import inc.maple.device.core.CoreRuntime

/**
 * Keeps the work loop running while the device is paired: a foreground service, so Android does
 * not stop the loop while the app is in the background.
 */
class DeviceService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        CoreRuntime.init(applicationContext)
        // Repeated starts are no-ops while the loop runs.
        CoreRuntime.startWork()
        // Restarted by Android after it had to kill the process.
        return START_STICKY
    }

    override fun onDestroy() {
        CoreRuntime.stopWork()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Device service", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Maple device")
            .setContentText("Connected to the store")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "device"
        private const val NOTIFICATION_ID = 1

        fun start(appContext: Context) {
            val intent = Intent(appContext, DeviceService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DeviceService::class.java))
        }
    }
}
