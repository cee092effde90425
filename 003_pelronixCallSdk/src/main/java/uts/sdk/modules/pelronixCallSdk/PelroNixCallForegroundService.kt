/*
 * Keeps an ongoing call notification in the foreground while one call is active, keyed by a call
 * id held in a process-wide field. start records the id before launching the service, and
 * onStartCommand promotes the service only while the intent's id still matches it. stop clears the
 * id and stops the service, but only for the matching id. A failed launch or a failed
 * startForeground clears the id again. A start command with a stale or empty id stops the service
 * only when no call is active.
 */
package uts.sdk.modules.pelronixCallSdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

class PelroNixCallForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or a missing extra yields an empty id, which never matches and falls through
    // to the idle check.
    val callId = intent?.getStringExtra(EXTRA_CALL_ID) ?: ""
    // Only the call that requested the service may keep it in the foreground.
    if (callId.isNotBlank() && activeCallId == callId) {
      val cameraEnabled = intent?.getBooleanExtra(EXTRA_CAMERA, false) == true
      try {
        val notification = ongoingNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // From Android 10 the service type is passed explicitly: microphone always, and camera
          // only when the caller enabled it.
          val types = (if (cameraEnabled) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          startForeground(NOTIFICATION_ID, notification, types)
        } else {
          startForeground(NOTIFICATION_ID, notification)
        }
      } catch (error: RuntimeException) {
        Log.e(TAG, "Could not show call foreground notification", error)
        // The id is compared before clearing so that a different call's id, written by start in
        // the meantime, is not wiped.
        if (activeCallId == callId) {
          activeCallId = ""
        }
        stopSelf(startId)
      }
      return START_NOT_STICKY
    }
    // A stale id while another call is active leaves the service running for that call.
    if (activeCallId.isBlank()) {
      stopSelf(startId)
    }
    return START_NOT_STICKY
  }

  private fun ongoingNotification(): Notification {
    val manager = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
        NotificationChannel(
          CHANNEL_ID,
          "音视频通话",
          NotificationManager.IMPORTANCE_LOW
        )
      )
    }

    // A tap opens the app's launcher activity; if the package has no launch intent, the
    // notification gets no content intent.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent = launchIntent?.let {
      PendingIntent.getActivity(
        this,
        0,
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    builder.setSmallIcon(android.R.drawable.sym_call_outgoing)
      .setContentTitle("通话中")
      .setContentText("音视频通话正在进行")
      .setCategory(Notification.CATEGORY_CALL)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
    pendingIntent?.let(builder::setContentIntent)

    return builder.build()
  }

  companion object {
    private const val CHANNEL_ID = "pelronix_call_ongoing"
    private const val EXTRA_CALL_ID = "callId"
    private const val EXTRA_CAMERA = "cameraEnabled"
    private const val NOTIFICATION_ID = 7412
    private const val TAG = "PelroNixCallForeground"

    /**
     * Volatile so that writes from start and stop on the caller's thread are seen by
     * onStartCommand.
     */
    @Volatile
    private var activeCallId = ""

    @JvmStatic
    fun start(context: Context, callId: String, cameraEnabled: Boolean) {
      if (callId.isBlank()) return
      // The id is set before launching because onStartCommand compares the intent's id against it.
      activeCallId = callId
      val intent = Intent(context, PelroNixCallForegroundService::class.java)
        .putExtra(EXTRA_CALL_ID, callId)
        .putExtra(EXTRA_CAMERA, cameraEnabled)
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      } catch (error: RuntimeException) {
        if (activeCallId == callId) {
          activeCallId = ""
        }
        // The exception is rethrown after rollback so the caller learns the service could not be
        // started.
        throw error
      }
    }

    @JvmStatic
    fun stop(context: Context, callId: String) {
      // Stopping an earlier call after a newer one has started is ignored, so the newer call keeps
      // its notification.
      if (callId.isBlank() || activeCallId != callId) return
      activeCallId = ""
      context.stopService(Intent(context, PelroNixCallForegroundService::class.java))
    }
  }
}
