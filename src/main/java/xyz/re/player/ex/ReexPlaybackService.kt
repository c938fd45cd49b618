/*
 * Holds the app in the foreground under the playback notification. MediaNotificationHandler stores
 * the notification through setPendingNotification and then starts this service, whose onCreate
 * shows it once and clears it. onDestroy removes the notification again, and the service cannot be
 * bound.
 */
package xyz.re.player.ex

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class ReexPlaybackService : Service() {
  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onCreate() {
    super.onCreate()
    val notification = pendingNotification
    if (notification != null) {
      startForeground(741852963, notification)
      // Cleared so that a later creation of the service shows nothing unless a fresh notification
      // has been stored.
      pendingNotification = null
    }
    Log.v("ReexPlaybackService", "ReexPlaybackService create")
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    Log.v("ReexPlaybackService", "ReexPlaybackService destroy")
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Don't recreate the service if the process is destroyed by system
    return START_NOT_STICKY
  }

  companion object {
    private var pendingNotification: Notification? = null
    fun setPendingNotification(notification: Notification?) {
      pendingNotification = notification
    }
  }
}
