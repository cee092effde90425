/*
 * Posts one high-priority incoming-call notification at a time and tracks the shown call id in a
 * companion field guarded by synchronized show and dismiss. show skips blank or already-shown ids,
 * and on Android 13+ returns silently without the notification permission. It then builds a
 * notification whose tap and full-screen intent reopen the app, and records the id just before
 * notify. dismiss cancels it only for that same id. The remaining helpers check and open the
 * full-screen intent permission settings and move an activity's task to the front.
 */
package uts.sdk.modules.pelronixCallSdk

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Shows an incoming-call reminder when Android allows it.
 */
class PelroNixIncomingCallNotifier {
  companion object {
    private const val CHANNEL_ID = "pelronix_call_incoming_v2"
    private const val NOTIFICATION_ID = 7413
    private const val TAG = "PelroNixIncomingCall"

    @Volatile
    private var activeCallId = ""

    @JvmStatic
    fun canUseFullScreenIntent(context: Context): Boolean {
      // The permission check API exists only from Android 14, so earlier versions report true.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
      return context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    }

    @JvmStatic
    fun openFullScreenIntentSettings(activity: Activity) {
      val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
        .setData(Uri.parse("package:${activity.packageName}"))
      activity.startActivity(intent)
    }

    @JvmStatic
    fun bringTaskToFront(activity: Activity) {
      try {
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Moving the task can be refused, for example from the background; the failure is only
        // logged.
        activityManager.moveTaskToFront(activity.taskId, 0)
      } catch (error: RuntimeException) {
        Log.w(TAG, "Background call task launch blocked", error)
      }
    }

    @JvmStatic
    @Synchronized
    fun show(context: Context, callId: String, video: Boolean) {
      // A repeated show for the call already displayed is a no-op, so retries neither re-post nor
      // re-alert.
      if (callId.isBlank() || callId == activeCallId) return
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        return
      }

      try {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // The channel is created silent and without vibration; Android keeps a channel's
          // settings fixed once it exists, so changing them needs a new channel id.
          manager.createNotificationChannel(
            NotificationChannel(
              CHANNEL_ID,
              "来电提醒",
              NotificationManager.IMPORTANCE_HIGH
            ).apply {
              description = "收到语音或视频通话邀请时提醒"
              lockscreenVisibility = Notification.VISIBILITY_PUBLIC
              setSound(null, null)
              enableVibration(false)
            }
          )
        }

        // Given an Activity, the intent targets that activity's class; otherwise the launcher
        // intent is used, and if there is none the method returns without posting or recording the
        // id.
        val launchIntent = when (context) {
          is Activity -> Intent(context, context.javaClass)
          else -> context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        }.apply {
          // The package-scoped action marks this as an incoming-call launch, and SINGLE_TOP with
          // CLEAR_TOP delivers it to an existing instance instead of stacking a new one.
          action = "${context.packageName}.INCOMING_CALL"
          addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
              Intent.FLAG_ACTIVITY_SINGLE_TOP or
              Intent.FLAG_ACTIVITY_CLEAR_TOP
          )
        }
        // Using the same request code and intent each time reuses one PendingIntent, which
        // FLAG_UPDATE_CURRENT updates in place.
        val contentIntent = PendingIntent.getActivity(
          context,
          NOTIFICATION_ID,
          launchIntent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Notification.Builder(context, CHANNEL_ID)
        } else {
          @Suppress("DEPRECATION") Notification.Builder(context)
        }
        // setTimeoutAfter makes the system remove the notification after 70 seconds; activeCallId
        // is cleared only by dismiss, not by that timeout.
        builder.setSmallIcon(android.R.drawable.sym_call_incoming)
          .setContentTitle(if (video) "视频来电" else "语音来电")
          .setContentText("点击进入应用接听")
          .setCategory(Notification.CATEGORY_CALL)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setPriority(Notification.PRIORITY_HIGH)
          .setOnlyAlertOnce(true)
          .setContentIntent(contentIntent)
          .setFullScreenIntent(contentIntent, true)
          .setOngoing(true)
          .setTimeoutAfter(70_000)
        val notification = builder.build()

        // The id is recorded only after building succeeds, so a failure while building leaves it
        // unset and a later show can retry.
        activeCallId = callId
        manager.notify(NOTIFICATION_ID, notification)
      } catch (error: RuntimeException) {
        Log.e(TAG, "Could not show incoming call notification", error)
      }
    }

    @JvmStatic
    @Synchronized
    fun dismiss(context: Context, callId: String) {
      if (callId.isBlank()) return
      // Only the call currently shown may remove the notification.
      if (activeCallId != callId) return
      activeCallId = ""
      context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }
  }
}
