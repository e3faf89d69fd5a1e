/*
 * Gives a short vibration and a notification sound when a banner appears, honouring the
 * interruption filter and the ringer mode. play stops any earlier sound first. The player field
 * tracks the one MediaPlayer that may still be active, and its listeners compare against that
 * field, so a superseded player never starts or clears a newer one.
 */
package expo.modules.pranalocker

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

class BannerFeedback(private val context: Context) {
  private val audioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
    .build()
  private var player: MediaPlayer? = null

  fun play() {
    stop()
    val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Any interruption filter other than ALL skips both the vibration and the sound.
    if (notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    if (audio.ringerMode == AudioManager.RINGER_MODE_SILENT) return

    try {
      val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      if (vibrator.hasVibrator()) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE), audioAttributes)
      }
    } catch (error: RuntimeException) {
      Log.w("PranaLocker", "Unable to vibrate for mindful banner", error)
    }

    // Vibrate mode gets here after vibrating but plays no sound; only normal mode plays audio.
    if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
    // Looks up a raw resource named notification in this app's package; a result of 0 means it is
    // not bundled.
    val soundId = context.resources.getIdentifier("notification", "raw", context.packageName)
    if (soundId == 0) {
      Log.w("PranaLocker", "Configured notification sound was not found")
      return
    }
    try {
      val created = MediaPlayer()
      player = created
      created.setAudioAttributes(audioAttributes)
      created.setDataSource(context, Uri.parse("android.resource://${context.packageName}/$soundId"))
      created.setOnPreparedListener { ready -> if (player === ready) ready.start() }
      created.setOnCompletionListener { finished ->
        if (player === finished) player = null
        finished.release()
      }
      created.setOnErrorListener { failed, _, _ ->
        if (player === failed) player = null
        failed.release()
        true
      }
      // Preparation is asynchronous: playback starts in the prepared listener, and completion or
      // error releases the player and clears the field only if that player still owns it.
      created.prepareAsync()
    } catch (error: Exception) {
      Log.w("PranaLocker", "Unable to play mindful banner sound", error)
      stop()
    }
  }

  fun stop() {
    // Clearing the field before release makes a second stop call return early.
    val active = player ?: return
    player = null
    try {
      active.release()
    } catch (error: RuntimeException) {
      Log.w("PranaLocker", "Unable to release banner sound", error)
    }
  }
}
