/*
 * Registers a low-importance notification channel when constructed and builds the ongoing
 * notification for that channel, whose tap opens this app's time-management settings deep link.
 * Because registration happens in init, the channel exists before foreground uses its id.
 */
package expo.modules.pranalocker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

internal class LockerNotifications(private val context: Context) {
  init {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(
        "prana_locker_monitor",
        "پایش آگاهانه برنامه\u200cها",
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
  }

  fun foreground(): Notification {
    val open = Intent(
      Intent.ACTION_VIEW,
      Uri.parse("prana://settings/timeManagement"),
    )
      .setPackage(context.packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // The fixed request code with FLAG_UPDATE_CURRENT makes repeated calls reuse and refresh one
    // PendingIntent rather than create new ones.
    val pending = PendingIntent.getActivity(
      context,
      7410,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    return Notification.Builder(context, "prana_locker_monitor")
      .setContentTitle("مدیریت زمان پرانا فعال است")
      .setContentIntent(pending)
      .setOngoing(true)
      .setSmallIcon(R.drawable.prana_locker_notification)
      .build()
  }

}
