/*
 * Tests the clipboard module's setSensitiveString, calling it through the host as the JavaScript
 * does. A copied code is marked sensitive and cleared later. passTime advances the main looper's
 * clock, so the delayed clear runs inside the test. Each test gets its own host from launch(),
 * held in a field.
 */
package ai.obtario.clipboard

import ai.obtario.authenticator.call
import ai.obtario.authenticator.clipboard
import ai.obtario.authenticator.launch
import ai.obtario.authenticator.passTime
import android.content.ClipData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
  private val host = launch().second

  private fun copy(code: String, clearAfterSeconds: Int) =
    host.call("ObtarioClipboard.setSensitiveString", code, clearAfterSeconds)

  private fun text() = clipboard().primaryClip?.getItemAt(0)?.text?.toString()

  @Test
  fun theCodeIsCopiedAsSensitiveAndClearedAfterTheClampedTime() {
    // A time of 0 is clamped up to a minimum. The clip is already gone after one second, so that
    // minimum is at most one second.
    copy("123456", 0)
    val description = clipboard().primaryClipDescription!!
    assertEquals(LABEL, description.label)
    assertTrue(description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
    assertEquals("123456", text())
    passTime(1)
    assertNull(text())
  }

  @Test
  fun aClipTheUserCopiedIsNotWiped() {
    copy("123456", 30)
    // A clip the user copies in between must survive the timer: the clear removes only the clip
    // the module put there.
    clipboard().setPrimaryClip(ClipData.newPlainText("note", "mine"))
    passTime(30)
    assertEquals("mine", text())
  }

  @Test
  fun aNewCopyRestartsTheTimer() {
    copy("111111", 30)
    passTime(20)
    // The second copy at 20s restarts the 30s count. At 40s the text is still there, though the
    // first timer would have fired at 30s; at 50s it is gone.
    copy("222222", 30)
    passTime(20)
    assertEquals("222222", text())
    passTime(10)
    assertNull(text())
  }

  @Test
  fun noClearFiresAfterTheHostTearsTheModulesDown() {
    copy("123456", 30)
    // Destroying the host runs each module's OnDestroy, and the test expects that to drop the
    // pending clear.
    host.destroy()
    passTime(30)
    assertEquals("123456", text())
  }
}
