/*
 * Draws a full-screen opaque system overlay window over another app, tracked by the package it
 * covers. The overlay offers buttons that open this app's deep-link destinations, plus an
 * emergency button. show inflates the layout, wires the handlers and adds the window; hide removes
 * it and resets view and shownPackage, which together track the single overlay at a time.
 * onLaunchPrana runs after a destination opens, and onEmergency's result decides whether to hide
 * or mark the emergency as used.
 */
package expo.modules.pranalocker

import android.content.Context
import android.content.Intent
import android.graphics.Insets
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView

internal class LockerOverlay(
  private val context: Context,
  private val onLaunchPrana: (String) -> Unit,
  private val onEmergency: (String) -> Boolean,
) {
  private val windows = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
  private var view: View? = null
  private var shownPackage: String? = null

  fun show(packageName: String) {
    // A repeat call for the same package is a no-op; a different package replaces the current
    // overlay through hide.
    if (shownPackage == packageName && view != null) return
    hide()
    val overlay = LayoutInflater.from(context).inflate(R.layout.prana_locker_overlay, null)
    // These flags let the layout extend under the system bars; the insets listener below then pads
    // the content back into the safe area.
    overlay.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    // Only the content view is padded, so the opaque background still fills the whole screen while
    // the controls stay clear of the bars; the insets are returned unconsumed.
    overlay.setOnApplyWindowInsetsListener { _, insets ->
      val content = overlay.findViewById<View>(R.id.locker_content)
      // From API 30 the display cutout is included.
      val safeInsets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        insets.getInsets(
          WindowInsets.Type.systemBars() or
            WindowInsets.Type.displayCutout(),
        )
      } else {
        Insets.of(
          insets.systemWindowInsetLeft,
          insets.systemWindowInsetTop,
          insets.systemWindowInsetRight,
          insets.systemWindowInsetBottom,
        )
      }
      content.setPadding(
        safeInsets.left,
        safeInsets.top,
        safeInsets.right,
        safeInsets.bottom,
      )
      insets
    }
    // Returning true for the back key, on both down and up, consumes it so back cannot leave the
    // overlay; other keys pass through.
    overlay.setOnKeyListener { _, key, _ -> key == KeyEvent.KEYCODE_BACK }
    listOf(
      R.id.locker_meditation to "meditation",
      R.id.locker_breath to "breath",
      R.id.locker_prayer to "prayer",
      R.id.locker_yoga to "practice",
      R.id.locker_music to "music",
    ).forEach { (id, route) ->
      overlay.findViewById<View>(id).setOnClickListener {
        val destination = Intent(
          Intent.ACTION_VIEW,
          Uri.Builder()
            .scheme("prana")
            .authority("locker-destination")
            .appendQueryParameter("category", route)
            .build(),
        )
          .setPackage(overlay.context.packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // If startActivity throws, the callback and hide are skipped, so the overlay stays up and
        // the failure is only logged.
        try {
          overlay.context.startActivity(destination)
          LockerDiagnostics.log(overlay.context, "navigation", "launched route=$route from=$packageName")
          onLaunchPrana(packageName)
          hide()
        } catch (error: RuntimeException) {
          LockerDiagnostics.log(overlay.context, "error", "launch $route: ${error.javaClass.simpleName}: ${error.message}")
          Log.e("PranaLocker", "Unable to open $route", error)
        }
      }
    }
    val emergency = overlay.findViewById<TextView>(R.id.locker_emergency)
    // The used state is applied at show time so a previously spent emergency stays disabled on
    // every new overlay.
    if (overlay.context.getSharedPreferences("prana_locker", Context.MODE_PRIVATE).getBoolean("emergency_used", false)) {
      showEmergencyUsed(emergency)
    }
    emergency.setOnClickListener {
      if (onEmergency(packageName)) hide() else showEmergencyUsed(emergency)
    }
    val parameters = WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.OPAQUE,
    ).also {
      // Setting fitInsetsTypes to 0 stops the window from being shrunk to avoid the bars, and
      // short-edges mode lets it draw into the cutout area.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.fitInsetsTypes = 0
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // If addView throws, view and shownPackage stay null after the earlier hide, so the next show
    // call tries again.
    try {
      windows.addView(overlay, parameters)
      LockerDiagnostics.log(context, "overlay", "shown; package=$packageName")
      view = overlay
      shownPackage = packageName
      // Focus is requested so the key listener receives the back key.
      overlay.requestFocus()
    } catch (error: RuntimeException) {
      LockerDiagnostics.log(context, "error", "overlay: ${error.javaClass.simpleName}: ${error.message}")
      Log.e("PranaLocker", "Unable to display the locker overlay", error)
    }
  }

  private fun showEmergencyUsed(emergency: TextView) {
    emergency.isEnabled = false
    emergency.alpha = 0.75f
    emergency.setText(R.string.prana_locker_emergency_used)
  }

  fun hide() {
    // Logs only when an overlay is actually shown.
    if (view != null) LockerDiagnostics.log(context, "overlay", "hidden; package=$shownPackage")
    view?.let {
      try {
        // A failed removeView is ignored so that the state below is still reset.
        windows.removeView(it)
      } catch (_: RuntimeException) {
      }
    }
    view = null
    shownPackage = null
  }
}
