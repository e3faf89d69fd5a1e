/*
 * Builds the list of launchable apps, excluding this app. Each entry is a map with package name,
 * label, a coarse category and a PNG data-URI icon, and the list is sorted by lowercased label.
 */
package expo.modules.pranalocker

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import java.io.ByteArrayOutputStream

object LockerAppCatalog {
  fun list(context: Context): List<Map<String, String?>> {
    val packageManager = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // One app can have several launcher activities, so entries are deduplicated by package name,
    // keeping the first.
    return packageManager.queryIntentActivities(launcher, 0)
      .map { it.activityInfo.applicationInfo }
      .filter { it.packageName != context.packageName }
      .distinctBy { it.packageName }
      .map { app ->
        mapOf(
          "packageName" to app.packageName,
          "label" to packageManager.getApplicationLabel(app).toString(),
          "category" to category(app),
          "icon" to icon(context, app),
        )
      }
      .sortedBy { it["label"]?.lowercase() }
  }

  /**
   * Fixed package prefixes are checked first, then one exact video package, then the game flag,
   * then the manifest category. For example, an app with no prefix match and CATEGORY_AUDIO maps
   * to audio, and one with CATEGORY_UNDEFINED maps to other.
   */
  private fun category(app: ApplicationInfo): String {
    val packageName = app.packageName.lowercase()
    val socialPackages = listOf(
      "com.instagram.",
      "com.facebook.",
      "com.whatsapp",
      "org.telegram.",
      "com.zhiliaoapp.musically",
      "com.snapchat.",
      "com.twitter.",
      "com.discord",
      "com.reddit.",
      "com.linkedin.",
    )
    return when {
      socialPackages.any { packageName.startsWith(it) } -> "social"
      packageName == "com.google.android.youtube" -> "video"
      app.flags and ApplicationInfo.FLAG_IS_GAME != 0 -> "game"
      app.category == ApplicationInfo.CATEGORY_GAME -> "game"
      app.category == ApplicationInfo.CATEGORY_SOCIAL -> "social"
      app.category == ApplicationInfo.CATEGORY_VIDEO -> "video"
      app.category == ApplicationInfo.CATEGORY_AUDIO -> "audio"
      app.category == ApplicationInfo.CATEGORY_NEWS -> "news"
      app.category == ApplicationInfo.CATEGORY_PRODUCTIVITY -> "productivity"
      else -> "other"
    }
  }

  /**
   * Renders the icon into a 96 by 96 ARGB bitmap, compresses it to PNG and base64-encodes it
   * without line breaks. Any failure gives a null icon rather than dropping the app from the list.
   */
  private fun icon(context: Context, app: ApplicationInfo): String? = try {
    val source = context.packageManager.getApplicationIcon(app)
    val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
    source.setBounds(0, 0, bitmap.width, bitmap.height)
    source.draw(Canvas(bitmap))
    val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    bitmap.recycle()
    "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
  } catch (e: Exception) {
    null
  }
}
