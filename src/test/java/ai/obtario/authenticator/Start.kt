package ai.obtario.authenticator

import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import expo.modules.ExpoReactHost
import expo.modules.kotlin.Promise
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.Shadows.shadowOf
import phone.AndroidKeyStoreProvider
import phone.ShadowPhoneBiometricPrompt

/**
 * The start: Robolectric is the phone and has created MainApplication from the manifest. This
 * starts MainActivity, prints the main component and the modules, then runs the steps of -Dcalls
 * (e.g. "ObtarioScrypt.derive cGFzc3dvcmQ= TmFDbA== 1024 8 16 64; wait 30") through the host, as
 * the JavaScript calls them. -Dprompt=cancel has the user cancel prompts; -Dlock=none gives the
 * phone no screen lock or biometrics. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    ShadowPhoneBiometricPrompt.confirms = System.getProperty("prompt") != "cancel"
    if (System.getProperty("lock") == "none") setScreenLock(false)
    val host = launch().second
    println("main component: ${host.component}\nmodules: ${host.modules.keys}")
    for (step in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = step.split(Regex(" +"))
      print("$step -> ")
      if (words[0] == "wait") {
        passTime(words[1].toLong())
      } else {
        print("${host.call(words[0], *words.drop(1).map(::parse).toTypedArray())}; ")
      }
      println("clipboard: ${clipboard().primaryClip?.getItemAt(0)?.text}")
    }
  }

  /** A word as the JavaScript's value: a number, true, false, null, or else a string ("quoted" or not). */
  private fun parse(word: String): Any? =
    if (word.startsWith('"')) word.trim('"')
    else word.toIntOrNull() ?: word.toBooleanStrictOrNull() ?: word.takeUnless { it == "null" }
}

/** Installs the phone's keystore and starts MainActivity, which loads "main" on the app's host. */
fun launch(): Pair<ActivityController<MainActivity>, ExpoReactHost> {
  AndroidKeyStoreProvider.install()
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  return controller to (controller.get().application as MainApplication).reactHost as ExpoReactHost
}

/** Whether the phone has a screen lock and biometrics. */
fun setScreenLock(set: Boolean) =
  Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
    .setCanAuthenticate(set)

fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!

/** Lets the phone's clock run on by [seconds]. */
fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** What the JavaScript gets back: the resolved value, or the reject code and message. */
class Reply : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}

/** Calls "Module.function" with [args] as the JavaScript does, and lets the main looper run. */
fun ExpoReactHost.call(function: String, vararg args: Any?) = Reply().also {
  call(function.substringBefore('.'), function.substringAfter('.'), args.toList(), it)
  shadowOf(Looper.getMainLooper()).idle()
}
