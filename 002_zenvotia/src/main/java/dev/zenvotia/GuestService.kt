/*
 * Keeps the app in the foreground while a guest runs. onCreate registers the notification channel,
 * and onStartCommand builds an ongoing notification whose single action reopens a host activity,
 * calls startForeground, then acquires a multicast lock once. The companion's start passes the
 * host activity's class name as an extra, and closeAction turns that name back into a class. The
 * lock is released in onDestroy, and unbinding the last client also stops the service.
 * START_NOT_STICKY means the system does not recreate the service after killing it.
 */
package dev.zenvotia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder

// Foreground service that keeps the process alive while a guest runs, with a close action
// and a multicast lock for LAN discovery.
private const val CHANNEL = "guest"
/**
 * Notification id for startForeground, which rejects an id of 0.
 */
private const val ID = 1
/**
 * Request code of the close PendingIntent; with FLAG_UPDATE_CURRENT, a later start with the same
 * target activity replaces the earlier intent's extras instead of adding a second one.
 */
private const val CLOSE_REQUEST = 1
// Class name of the activity the close action targets; falls back to MainActivity.
private const val EXTRA_HOST = "host"

open class GuestService : Service() {
    /**
     * A plain Binder with no interface; binding only ties the service's lifetime to its clients.
     */
    override fun onBind(intent: Intent?): IBinder = Binder()

    // The last client going away ends the service.
    override fun onUnbind(intent: Intent?): Boolean {
        stopSelf()
        // False means onRebind is never called for later binds.
        return false
    }

    // A quiet channel: low importance, no badge, hidden on the lock screen.
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.guest_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false); lockscreenVisibility = Notification.VISIBILITY_SECRET }
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_guest)
            .setContentTitle("Zenvotia")
            .setContentText(getString(R.string.guest_notification_text))
            .setOngoing(true)
            .setShowWhen(false)
            .addAction(closeAction(intent?.getStringExtra(EXTRA_HOST)))
            .build()
        // Android 14 and newer require a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(ID, notification)
        }
        // Hold a multicast lock, idempotently, so LAN discovery keeps receiving packets.
        if (multicast == null) {
            // The lock is not reference counted, so the single release in onDestroy frees it
            // however often acquire ran; if WifiManager is unavailable the field stays null and
            // the next start tries again.
            multicast = applicationContext.getSystemService(WifiManager::class.java)
                ?.createMulticastLock("zenvotia-lan")
                ?.apply { setReferenceCounted(false); acquire() }
        }
        return START_NOT_STICKY
    }

    // Opens the host activity with the close action, ending the session.
    private fun closeAction(host: String?): Notification.Action {
        // An unknown class name makes Class.forName throw, which yields null and the MainActivity
        // fallback.
        val activity = host?.let { runCatching { Class.forName(it) }.getOrNull() } ?: MainActivity::class.java
        val intent = Intent(this, activity).setAction("dev.zenvotia.CLOSE")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE keeps the receiving app from changing the intent, and Android 12 and
        // newer require a mutability flag.
        val pending = PendingIntent.getActivity(
            this, CLOSE_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // No icon; only the label is shown on the action.
        return Notification.Action.Builder(null, getString(R.string.guest_notification_close), pending).build()
    }

    override fun onDestroy() {
        // Release is attempted only while the lock is held.
        multicast?.takeIf(WifiManager.MulticastLock::isHeld)?.release()
        multicast = null
        super.onDestroy()
    }

    // Held while the service runs; released in onDestroy.
    private var multicast: WifiManager.MulticastLock? = null

    companion object {
        // Starts the service in the foreground; false when the system refuses the start.
        fun start(context: Context, host: Class<*>, service: Class<out Service>): Boolean {
            val intent = Intent(context, service).putExtra(EXTRA_HOST, host.name)
            return try {
                // From the background, Android 12 and newer can refuse this with a
                // ForegroundServiceStartNotAllowedException, a subclass of IllegalStateException.
                context.startForegroundService(intent)
                true
            } catch (failure: IllegalStateException) {
                ZenvotiaLog.w("Zenvotia", "guest service not started: ${failure.message}")
                false
            }
        }

        fun stop(context: Context, service: Class<out Service>) {
            // While a client is still bound, stopService does not destroy the service; the unbind
            // in onUnbind ends it later.
            context.stopService(Intent(context, service))
        }
    }
}
