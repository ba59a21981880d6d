/*
 * Tests the device-key module end to end over the software keystore and the shadowed biometric
 * prompt: each kind of key, signing checked against the returned public key, cancelled prompts,
 * deletion, argument checks, reported unlock methods and the need for a live activity. The
 * launched activity is kept in started so that one test can destroy it. Prompt answers follow
 * ShadowPhoneBiometricPrompt.confirms, a static that a test sets before calling.
 */
package ai.obtario.devicekey

import ai.obtario.authenticator.call
import ai.obtario.authenticator.launch
import ai.obtario.authenticator.setScreenLock
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.ShadowPhoneBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class DeviceKeyTest {
  private val started = launch()
  private val host = started.second

  /**
   * The arguments are the alias, the message "hello", a prompt text, allowPrompt and a last
   * argument passed as null. The reply's value is the Base64 signature.
   */
  private fun sign(alias: String, allowPrompt: Boolean = true) =
    host.call("ObtarioDeviceKey.sign", alias, "hello", "Approve", allowPrompt, null)

  /** Generates a key, signs "hello" with it, and verifies the signature with the returned public key. */
  private fun signsVerifiably(alias: String, windowSeconds: Int, unbound: Boolean, allowPrompt: Boolean = true): Boolean {
    // With the stub keystore, storage must read software. publicKey is the Base64 X.509 encoding
    // that X509EncodedKeySpec reads.
    val generated = host.call("ObtarioDeviceKey.generateKey", alias, windowSeconds, unbound).value as Map<*, *>
    assertEquals("software", generated["storage"])
    val publicKey = X509EncodedKeySpec(Base64.getDecoder().decode(generated["publicKey"] as String))
    return Signature.getInstance("SHA256withECDSA").run {
      initVerify(KeyFactory.getInstance("EC").generatePublic(publicKey))
      update("hello".toByteArray())
      // ECDSA signatures differ on each signing, so the result is checked by verifying it rather
      // than by comparing bytes.
      verify(Base64.getDecoder().decode(sign(alias, allowPrompt).value as String))
    }
  }

  @Test
  fun eachKindOfKeySignsWhatItsPublicKeyVerifies() {
    assertTrue(signsVerifiably("unbound", 0, true))
    // Window 0: the prompt's CryptoObject signs.
    assertTrue(signsVerifiably("each", 0, false))
    // "timed" is generated again before the second sign, which replaces the first key under that
    // alias in the keystore's map.
    assertTrue(signsVerifiably("timed", 30, false, allowPrompt = false))
    assertTrue(signsVerifiably("timed", 30, false))
  }

  @Test
  fun aCancelledPromptNeitherSignsNorUnlocks() {
    // confirms is static and outlives this test, so it is set back to true below.
    ShadowPhoneBiometricPrompt.confirms = false
    host.call("ObtarioDeviceKey.generateKey", "each", 0, false)
    assertEquals("ERR_NOT_SIGNED", sign("each").code)
    assertEquals("ERR_NOT_SIGNED", host.call("ObtarioDeviceKey.unlock", "Unlock", null, null).code)
    ShadowPhoneBiometricPrompt.confirms = true
    // "resolved null" is Reply's text for a success that carries no value.
    assertEquals("resolved null", host.call("ObtarioDeviceKey.unlock", "Unlock", null, null).toString())
  }

  @Test
  fun aDeletedKeyIsGoneAndCannotSign() {
    host.call("ObtarioDeviceKey.generateKey", "gone", 0, true)
    assertEquals(true, host.call("ObtarioDeviceKey.hasKey", "gone").value)
    host.call("ObtarioDeviceKey.deleteKey", "gone")
    assertEquals(false, host.call("ObtarioDeviceKey.hasKey", "gone").value)
    assertEquals("ERR_NO_KEY", sign("gone").code)
  }

  @Test
  fun aNegativeWindowIsRejected() {
    assertEquals("windowSeconds must not be negative", host.call("ObtarioDeviceKey.generateKey", "k", -1, false).message)
  }

  @Test
  fun unlockMethodsAndUnlockFollowTheScreenLock() {
    val all = mapOf("strong" to true, "weak" to true, "weakOnly" to false, "screenLock" to true)
    assertEquals(all + mapOf("strongName" to null, "weakName" to null), host.call("ObtarioDeviceKey.unlockMethods").value)
    // After this the biometric manager reports it cannot authenticate, and all four flags read
    // false. The name entries are left out of the comparison.
    setScreenLock(false)
    val none = host.call("ObtarioDeviceKey.unlockMethods").value as Map<*, *>
    assertEquals(all.mapValues { false }, none.filterKeys { it in all })
    assertEquals("ERR_NO_SCREEN_LOCK", host.call("ObtarioDeviceKey.unlock", "Unlock", null, null).code)
  }

  @Test
  fun promptsNeedAnActivity() {
    // Once the activity is destroyed, AppContext.currentActivity is null, since it skips a
    // destroyed activity, so both prompt calls reject.
    started.first.pause().stop().destroy()
    assertEquals("ERR_NO_ACTIVITY", host.call("ObtarioDeviceKey.unlock", "Unlock", null, null).code)
    assertEquals("ERR_NO_ACTIVITY", sign("k").code)
  }
}
