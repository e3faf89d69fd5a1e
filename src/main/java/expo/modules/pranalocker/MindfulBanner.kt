/*
 * Shows one reminder card in an overlay window and removes it either at once or after a fade.
 * show() first clears any current card through hide(), inflates and fills the card, and adds it to
 * the window manager. Only then does it record the card in view and showingPackage, start a
 * fade-in, arm the autoDismiss timer and start feedback. hide() removes the card at once, while
 * the timer's dismissAnimated() fades it out first. Both paths end in remove(), which acts only on
 * the card still stored in view, so a late callback for an old card cannot clear a newer one.
 */
package expo.modules.pranalocker

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

/**
 * Compact card drawn over other apps.
 *
 * It owns the small TYPE_APPLICATION_OVERLAY window that shows the reminder.
 */
internal class MindfulBanner(
    private val context: Context,
) {
  private val windows = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
  /**
   * The handler is bound to the main looper, so autoDismiss and the fade it starts run on the main
   * thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val feedback = BannerFeedback(context)
  /**
   * A single shared Runnable instance, so removeCallbacks in hide() and remove() can cancel the
   * pending auto-dismiss.
   */
  private val autoDismiss = Runnable {
    LockerDiagnostics.log(context, "banner", "auto-dismiss after duration")
    dismissAnimated()
  }
  /**
   * The card currently added or being added, or null when nothing is shown; remove() compares
   * against it by identity.
   */
  private var view: View? = null
  /**
   * Set only after addView succeeds, and cleared together with view in remove().
   */
  var showingPackage: String? = null
    private set

  /**
   * Returns true once the window add request succeeds and false if addView throws; durationMs is
   * counted from the start of the fade-in.
   */
  fun show(packageName: String, minutes: Int, durationMs: Long = 15_000L): Boolean {
    // Clears any earlier card with its timer and feedback, so at most one card exists at a time.
    hide()
    val card = LayoutInflater.from(context).inflate(R.layout.prana_mindful_banner, null)
    // Rewrites each ASCII digit as the character at the same offset from U+06F0 and keeps other
    // characters; for example 15 becomes U+06F1 U+06F5.
    val minuteLabel = minutes.toString().map { char ->
      if (char in '0'..'9') ('\u06f0' + (char - '0')) else char
    }.joinToString(separator = "")
    card.findViewById<TextView>(R.id.mindful_banner_message).text =
        context.getString(R.string.prana_reminder_body, minuteLabel)
    // A failure to load the icon is only logged, and the card still shows.
    try {
      card.findViewById<ImageView>(R.id.mindful_banner_app_icon).setImageDrawable(
          context.packageManager.getApplicationIcon(context.packageName),
      )
    } catch (error: Exception) {
      Log.w("PranaLocker", "Unable to load app icon", error)
    }
    card.findViewById<View>(R.id.mindful_banner_start).setOnClickListener {
      hide()
      // The link is limited to this app's own package, and NEW_TASK lets startActivity work from a
      // non-Activity context. A launch failure is only logged, after the card is already gone.
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse("prana://breath"))
          .setPackage(context.packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      try {
        context.startActivity(intent)
      } catch (error: RuntimeException) {
        Log.e("PranaLocker", "Unable to open exercise screen", error)
      }
    }
    card.findViewById<View>(R.id.mindful_banner_dismiss).setOnClickListener {
      LockerDiagnostics.log(context, "banner", "dismiss button")
      hide()
    }
    card.findViewById<View>(R.id.mindful_banner_close).setOnClickListener {
      LockerDiagnostics.log(context, "banner", "close button")
      hide()
    }
    card.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(attached: View) {
        LockerDiagnostics.log(context, "banner", "window attached; package=$packageName")
        // Diagnostics only: 500 ms after attach it logs visibility, but only if this card is still
        // current, since a later show() or hide() may have replaced view by then.
        attached.postDelayed({
          if (view == attached) {
            val globalVisible = Rect()
            val visible = attached.getGlobalVisibleRect(globalVisible)
            LockerDiagnostics.log(
                context,
                "banner",
                "visibility; attached=${attached.isAttachedToWindow}; shown=${attached.isShown}; " +
                    "globalVisible=$visible; bounds=${globalVisible.toShortString()}; " +
                    "alpha=${attached.alpha}; size=${attached.width}x${attached.height}",
            )
          }
        }, 500)
      }

      override fun onViewDetachedFromWindow(detached: View) {
        LockerDiagnostics.log(context, "banner", "window detached; package=$packageName")
      }
    })
    val density = context.resources.displayMetrics.density
    val margin = (12 * density).toInt()
    // The card is placed below the status bar by its height, with window insets fitting turned off.
    val statusBarId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    // Falls back to 24 dp when the platform status bar dimension is not found (id 0).
    val statusBarHeight = if (statusBarId != 0) context.resources.getDimensionPixelSize(statusBarId) else (24 * density).toInt()
    // Leaves a 12 dp margin on each side; for example, 1080 px at density 2.75 gives a margin of
    // 33 and a width of 1014, and the width is never below 1 px.
    val width = (context.resources.displayMetrics.widthPixels - margin * 2).coerceAtLeast(1)
    // Not focusable, so key input stays with the app beneath; not touch-modal, so touches outside
    // the card pass through; and layout-in-screen measures y from the screen top.
    val params = WindowManager.LayoutParams(
        width,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).also {
      it.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
      it.y = statusBarHeight + (8 * density).toInt()
      // This property exists only from API 30 (R), hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.fitInsetsTypes = 0
    }

    try {
      // Starts invisible and 8 dp higher so the card does not pop in before the 180 ms fade-in
      // slide.
      card.alpha = 0f
      card.translationY = -8 * density
      windows.addView(card, params)
      LockerDiagnostics.log(
          context,
          "banner",
          "window add requested; package=$packageName; thresholdMin=$minutes; durationMs=$durationMs",
      )
      // Recorded only after addView succeeds, so a failed add leaves view and showingPackage null
      // and makes a later hide() a no-op.
      view = card
      showingPackage = packageName
      card.animate().alpha(1f).translationY(0f).setDuration(180).start()
      // Subtracts the 180 ms fade-out so the card is gone near durationMs; for example, 15000
      // posts at 14820, and values of 180 or less post at once.
      handler.postDelayed(autoDismiss, (durationMs - 180L).coerceAtLeast(0))
      feedback.play()
      return true
    } catch (error: RuntimeException) {
      LockerDiagnostics.log(context, "error", "banner: ${error.javaClass.simpleName}: ${error.message}")
      Log.e("PranaLocker", "Unable to show mindful banner", error)
      return false
    }
  }

  /**
   * Removes the card immediately with no fade. It cancels the timer and feedback even when no card
   * is shown, and cancels any running fade so its end action does not run.
   */
  fun hide() {
    handler.removeCallbacks(autoDismiss)
    feedback.stop()
    val current = view ?: return
    LockerDiagnostics.log(context, "banner", "hide requested; package=$showingPackage")
    current.animate().cancel()
    remove(current)
  }

  /**
   * Timer path: fades out over 180 ms and then removes this same card; if view changed in the
   * meantime, remove() ignores it.
   */
  private fun dismissAnimated() {
    val current = view ?: return
    current.animate()
        .alpha(0f)
        .translationY(-8 * context.resources.displayMetrics.density)
        .setDuration(180)
        .withEndAction { remove(current) }
        .start()
  }

  /**
   * Clears the state first so show() can run again at once. If addView was requested but the card
   * is not attached yet, removal waits for the attach callback.
   */
  private fun remove(current: View) {
    if (view !== current) return
    handler.removeCallbacks(autoDismiss)
    feedback.stop()
    view = null
    showingPackage = null
    if (current.isAttachedToWindow) {
      removeAttached(current)
      return
    }

    // One-shot listener: on attach it unregisters itself and removes the window; if detached
    // first, it only unregisters itself.
    current.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(attached: View) {
        attached.removeOnAttachStateChangeListener(this)
        removeAttached(attached)
      }

      override fun onViewDetachedFromWindow(detached: View) {
        detached.removeOnAttachStateChangeListener(this)
      }
    })
  }

  private fun removeAttached(current: View) {
    try {
      if (current.isAttachedToWindow) windows.removeView(current)
    } catch (error: IllegalArgumentException) {
      // The overlay may already have been removed.
      Log.w("PranaLocker", "Banner already removed", error)
    }
  }
}
