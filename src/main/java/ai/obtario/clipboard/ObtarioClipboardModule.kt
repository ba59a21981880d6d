package ai.obtario.clipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Extras key for the per-clip id that isPending compares.
 */
internal const val EXTRA_CLIP_ID = "ai.obtario.authenticator.CLIP_ID"
internal const val LABEL = "Obtario Authenticator code"

/**
 * Places an authenticator code on the clipboard marked as sensitive and
 * clears it after `clearAfterSeconds` (clamped to 1..600) — but only if the
 * clipboard still holds this code or can't be read, so text the user
 * copied in the meantime is never wiped.
 */
class ObtarioClipboardModule : Module() {
  private val handler = Handler(Looper.getMainLooper())
  private var pendingClear: Runnable? = null
  private var listening: ClipboardManager? = null

  // Tags each copied clip so a clear only touches the clip placed last.
  private var nextId: Long = System.currentTimeMillis()
  private var pendingId: Long = 0L

  private fun clipboard(): ClipboardManager {
    val context =
      appContext.reactContext ?: throw Exceptions.ReactContextLost()
    return context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  }

  // Returns null when the clipboard can't be read.
  private fun readDescription(board: ClipboardManager): ClipDescription? =
    try {
      board.primaryClipDescription
    } catch (_: SecurityException) {
      null
    }

  /**
   * Every code copied here shares the label, so the id tells the latest apart; a clip without the
   * id reads -1 and never matches.
   */
  private fun isPending(description: ClipDescription): Boolean =
    description.label == LABEL &&
      description.extras?.getLong(EXTRA_CLIP_ID, -1L) == pendingId

  private fun cancelClear() {
    pendingClear?.let(handler::removeCallbacks)
    pendingClear = null
  }

  // Cancels the pending clear once the clipboard holds a clip other than
  // the one placed here.
  private val changed =
    ClipboardManager.OnPrimaryClipChangedListener {
      val clipboard = listening ?: return@OnPrimaryClipChangedListener
      // An unreadable clipboard keeps the timer, which then wipes it.
      val description = readDescription(clipboard) ?: return@OnPrimaryClipChangedListener
      // The event for this module's own clip matches pendingId, so its clear survives.
      pendingClear?.takeIf { !isPending(description) }?.let { cancelClear() }
    }

  override fun definition() =
    ModuleDefinition {
      Name("ObtarioClipboard")

      AsyncFunction("setSensitiveString") { code: String, clearAfterSeconds: Int ->
        val board = clipboard()
        if (listening == null) {
          board.addPrimaryClipChangedListener(changed)
          listening = board
        }
        // A new copy restarts the timer; the previous code's clear is dropped.
        cancelClear()

        val id = nextId++
        val clip =
          ClipData.newPlainText(LABEL, code).apply {
            description.extras =
              PersistableBundle().apply {
                // Asks keyboards and clipboard previews to hide the code.
                putBoolean("android.content.extra.IS_SENSITIVE", true)
                putLong(EXTRA_CLIP_ID, id)
              }
          }
        // Set before setPrimaryClip so the change event for this clip is recognised as pending.
        pendingId = id

        val runnable =
          object : Runnable {
            override fun run() {
              // Cleared first so the listener no longer cancels a clear that already ran.
              pendingClear = null
              val description = readDescription(board)
              // Wipe if the clip can't be read or is still the pending code.
              if (description == null || isPending(description)) {
                try {
                  board.clearPrimaryClip()
                } catch (_: SecurityException) {
                }
              }
            }
          }
        pendingClear = runnable
        board.setPrimaryClip(clip)
        // E.g. 0 waits 1000 ms, 30 waits 30000 ms, 900 is capped at 600000 ms.
        handler.postDelayed(runnable, clearAfterSeconds.coerceIn(1, 600) * 1000L)
      }.runOnQueue(Queues.MAIN)

      OnDestroy {
        cancelClear()
        // Unregistered so the clipboard service stops calling back into a destroyed module.
        listening?.removePrimaryClipChangedListener(changed)
        listening = null
      }
    }
}
