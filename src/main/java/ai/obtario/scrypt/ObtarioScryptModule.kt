package ai.obtario.scrypt

import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ObtarioScryptModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ObtarioScrypt")
    // args: [password, salt, N, r, p, dkLen] (base64 in; base64 key out).
    AsyncFunction("derive") { passwordB64: String, saltB64: String, n: Int, r: Int, p: Int, dkLen: Int ->
      val pw = Base64.decode(passwordB64, Base64.NO_WRAP)
      val salt = Base64.decode(saltB64, Base64.NO_WRAP)
      // Work grows with N, r and p, so this runs as an AsyncFunction.
      val key = ScryptCore.scrypt(pw, salt, n, r, p, dkLen)
      // Wipe the decoded password once the key is derived.
      pw.fill(0)
      // NO_WRAP keeps the base64 output on one line, matching how the inputs are decoded.
      Base64.encodeToString(key, Base64.NO_WRAP)
    }
  }
}
