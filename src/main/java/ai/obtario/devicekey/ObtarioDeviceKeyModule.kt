/*
 * Creates and uses one Android Keystore P-256 signing key per alias, with biometric or screen-lock
 * prompts that gate its use, and exposes these to JavaScript. generateKey derives the entry name,
 * replaces any old key, tries StrongBox first and then the default keystore, and returns the
 * Base64 public key with where the private key lives. sign reloads the key by the same derived
 * name and reads its KeyInfo to choose a path: sign at once, sign through a CryptoObject tied to a
 * prompt, or sign inside the key's unlock window with or without a prompt first. Keystore handles
 * are reopened on each call, and unlock and sign run on the main queue where their prompts are
 * built and shown.
 */
package ai.obtario.devicekey

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

private const val KEYSTORE = "AndroidKeyStore"
/**
 * Keystore-side mask for bound keys; it pairs with PHONE_UNLOCK on the prompt side, so either a
 * class 3 biometric or the device credential can unlock the key.
 */
private const val KEY_PHONE_UNLOCK = KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
/**
 * Returned when signing failed only because no recent authentication was recorded, so the caller
 * can retry with a prompt.
 */
private const val NEEDS_UNLOCK = "ERR_NEEDS_UNLOCK"

/**
 * Default prompt set: promptFor returns it for null or any unknown mode, such as "face", and
 * unlock and sign fall back to it.
 */
private const val PHONE_UNLOCK = BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL

// Maps the requested unlock methods to the prompt's allowed authenticators.
internal fun promptFor(methods: String?): Int = when (methods) {
  "any" -> BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
  "credential" -> BiometricManager.Authenticators.DEVICE_CREDENTIAL
  else -> PHONE_UNLOCK
}

class ObtarioDeviceKeyModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ObtarioDeviceKey")

    // A windowSeconds of 0 makes the key need its own authentication for every use, which sign
    // detects later as a timeout of 0.
    AsyncFunction("generateKey") { alias: String, windowSeconds: Int, unbound: Boolean? ->
      require(windowSeconds >= 0) { "windowSeconds must not be negative" }
      val name = keyName(alias)
      // Deleting first means regenerating an alias replaces the key, and any public key handed out
      // earlier no longer has a matching private key.
      deleteEntry(name)
      // Only StrongBoxUnavailableException triggers the retry with the same parameters and no
      // StrongBox; any other failure propagates out of the function.
      val pair = try {
        generate(name, true, windowSeconds, unbound ?: false)
      } catch (e: StrongBoxUnavailableException) {
        generate(name, false, windowSeconds, unbound ?: false)
      }
      // storage comes from the generated key's KeyInfo, giving "strongbox", "tee" or "software".
      mapOf(
        "publicKey" to Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP),
        "storage" to storageOf(pair.private)
      )
    }

    // Each flag is true only on BIOMETRIC_SUCCESS, so missing hardware and nothing enrolled both
    // read as false.
    AsyncFunction("unlockMethods") {
      val ctx = appContext.reactContext ?: throw IllegalStateException("no context")
      val bm = BiometricManager.from(ctx)
      val strong = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
        BiometricManager.BIOMETRIC_SUCCESS
      val weak = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
        BiometricManager.BIOMETRIC_SUCCESS
      val credential = bm.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) ==
        BiometricManager.BIOMETRIC_SUCCESS
      // weakOnly is true when the only biometrics present are class 2, or when
      // the class 2 setting name differs from the class 3 one.
      val strongName = bm.getStrings(BiometricManager.Authenticators.BIOMETRIC_STRONG)?.settingName?.toString()
      val weakName = bm.getStrings(BiometricManager.Authenticators.BIOMETRIC_WEAK)?.settingName?.toString()
      // Examples: strong false, weak true gives true; both true with setting names "Fingerprint"
      // and "Face unlock" gives true; both true with either name null gives false.
      val weakOnly = weak && (!strong || (strongName != null && weakName != null && strongName != weakName))
      // A setting name is returned only for a class that can currently authenticate.
      mapOf(
        "strong" to strong,
        "weak" to weak,
        "weakOnly" to weakOnly,
        "screenLock" to credential,
        "strongName" to if (strong) strongName else null,
        "weakName" to if (weak) weakName else null
      )
    }

    // Shows a prompt without using any key and resolves null on success.
    AsyncFunction("unlock") { reason: String, description: String?, mode: String?, promise: Promise ->
      val activity = appContext.currentActivity as? FragmentActivity
      if (activity == null) {
        promise.reject("ERR_NO_ACTIVITY", "Open the app to unlock it.", null)
        return@AsyncFunction
      }
      val bm = BiometricManager.from(activity)
      val preferred = promptFor(mode)
      // Fall back to strong biometrics or the screen lock when the preferred set is unavailable.
      val allowed = if (bm.canAuthenticate(preferred) != BiometricManager.BIOMETRIC_SUCCESS) {
        PHONE_UNLOCK
      } else {
        preferred
      }
      if (bm.canAuthenticate(allowed) != BiometricManager.BIOMETRIC_SUCCESS) {
        promise.reject("ERR_NO_SCREEN_LOCK", "Set a screen lock on this phone to use Nimbus Approver.", null)
        return@AsyncFunction
      }
      // Any authentication error, including the user cancelling, rejects. A rejected attempt the
      // prompt lets the user retry calls neither callback.
      authenticate(activity, reason, allowed, null, description,
        { promise.resolve(null) },
        { promise.reject("ERR_NOT_SIGNED", "Not unlocked.", null) }
      )
    }.runOnQueue(Queues.MAIN)

    // Signs the UTF-8 bytes of message and resolves a Base64 DER ECDSA signature.
    AsyncFunction("sign") {
      keyAlias: String, message: String, reason: String, allowPrompt: Boolean, mode: String?, promise: Promise ->
      val activity = appContext.currentActivity as? FragmentActivity
      if (activity == null) {
        promise.reject("ERR_NO_ACTIVITY", "Open the app to approve.", null)
        return@AsyncFunction
      }
      val key = loadKey(keyName(keyAlias)) ?: run {
        promise.reject("ERR_NO_KEY", "This phone no longer holds the key for that account. Link it again.", null)
        return@AsyncFunction
      }

      // When KeyInfo cannot be read, the code continues with class 3 biometrics only and a timeout
      // of 0, which means a prompt on every sign.
      val info = keyInfo(key)
      // An unbound key signs straight away, without a prompt.
      if (info != null && !info.isUserAuthenticationRequired) {
        signNow(key, message, promise) { promise.reject(NEEDS_UNLOCK, "Unlock the phone to continue.", null) }
        return@AsyncFunction
      }

      // Keys made by generateKey carry the credential bit, so they get PHONE_UNLOCK, or the device
      // credential only when mode is "credential". Keys without that bit get class 3 biometrics
      // only.
      var allowed = BiometricManager.Authenticators.BIOMETRIC_STRONG
      if (info != null && (info.userAuthenticationType and KeyProperties.AUTH_DEVICE_CREDENTIAL) != 0) {
        allowed = if (mode == "credential") {
          promptFor("credential")
        } else {
          PHONE_UNLOCK
        }
      }
      val timeout = info?.userAuthenticationValidityDurationSeconds ?: 0
      // No validity window: re-prompt every sign.
      if (timeout <= 0) {
        // initSign runs before the prompt, so a key invalidated by a new biometric enrollment
        // fails here rather than after the user has authenticated.
        val sig = Signature.getInstance("SHA256withECDSA")
        try {
          sig.initSign(key)
        } catch (e: Exception) {
          promise.reject("ERR_KEY_INVALIDATED", "The biometrics on this phone changed. Link the account again.", e)
          return@AsyncFunction
        }
        // The keystore allows sign() only on the Signature inside the result's CryptoObject, which
        // is why the callback reads it from there and not from sig.
        authenticate(activity, reason, allowed, BiometricPrompt.CryptoObject(sig), null,
          { result ->
            try {
              val signed = result.cryptoObject?.signature ?: throw IllegalStateException("no signature")
              signed.update(message.toByteArray())
              promise.resolve(Base64.encodeToString(signed.sign(), Base64.NO_WRAP))
            } catch (e: Exception) {
              promise.reject("ERR_NOT_SIGNED", "The approval could not be signed.", e)
            }
          },
          { promise.reject("ERR_NOT_SIGNED", "The approval was not confirmed.", null) }
        )
        return@AsyncFunction
      }

      // Timed, no prompt allowed: sign only while the unlock is still valid.
      if (!allowPrompt) {
        signNow(key, message, promise) { promise.reject(NEEDS_UNLOCK, "Unlock the app to continue.", null) }
        return@AsyncFunction
      }
      // Timed, with a prompt allowed: prompt, then sign.
      authenticate(activity, reason, allowed, null, null,
        {
          signNow(key, message, promise) { promise.reject("ERR_NOT_SIGNED", "The approval could not be signed.", null) }
        },
        { promise.reject("ERR_NOT_SIGNED", "The approval was not confirmed.", null) }
      )
    }.runOnQueue(Queues.MAIN)

    // Missing aliases are ignored.
    AsyncFunction("deleteKey") { alias: String ->
      deleteEntry(keyName(alias))
    }

    // Only checks that the entry exists, not that the key can still be used.
    AsyncFunction("hasKey") { alias: String ->
      val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
      ks.containsAlias(keyName(alias))
    }
  }

  /**
   * A new BiometricPrompt is built on each call, and its callbacks run on the main executor. Only
   * success and error are passed on.
   */
  private fun authenticate(
    activity: FragmentActivity,
    reason: String,
    allowed: Int,
    crypto: BiometricPrompt.CryptoObject?,
    description: String?,
    onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
    onFailure: () -> Unit
  ) {
      val prompt = BiometricPrompt(
      activity,
      ContextCompat.getMainExecutor(activity),
      object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess(result)
        override fun onAuthenticationError(code: Int, errString: CharSequence) = onFailure()
      }
    )
    val info = BiometricPrompt.PromptInfo.Builder()
      .setTitle("Nimbus Approver")
      .setSubtitle(reason)
      .setAllowedAuthenticators(allowed)
      .apply {
        if (!description.isNullOrBlank()) {
          setDescription(description)
        }
        // The prompt builder rejects a negative button when the device credential is allowed and
        // requires one when it is not, so setting it only here keeps build() from throwing.
        if ((allowed and BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0) {
          setNegativeButtonText("Cancel")
        }
      }
      .build()
    if (crypto != null) {
      prompt.authenticate(info, crypto)
    } else {
      prompt.authenticate(info)
    }
  }

  /**
   * UserNotAuthenticatedException and KeyPermanentlyInvalidatedException come from initSign and
   * must be caught before the general catch. Each caller decides what "not unlocked" means.
   */
  private fun signNow(key: PrivateKey, message: String, promise: Promise, onNotUnlocked: () -> Unit) {
    try {
      val sig = Signature.getInstance("SHA256withECDSA")
      sig.initSign(key)
      sig.update(message.toByteArray())
      promise.resolve(Base64.encodeToString(sig.sign(), Base64.NO_WRAP))
    } catch (e: UserNotAuthenticatedException) {
      onNotUnlocked()
    } catch (e: KeyPermanentlyInvalidatedException) {
      promise.reject("ERR_KEY_INVALIDATED", "This phone's key for that account no longer works. Link it again.", e)
    } catch (e: Exception) {
      promise.reject("ERR_NOT_SIGNED", "The request could not be signed.", e)
    }
  }

  /**
   * Every function goes through this mapping, so alias "work" always refers to the entry
   * "ai.obtario.authenticator.devicekey.work".
   */
  private fun keyName(alias: String) = "ai.obtario.authenticator.devicekey.$alias"

  /**
   * Makes a P-256 key limited to SHA-256 signing, which matches the SHA256withECDSA used in sign
   * and signNow.
   */
  private fun generate(name: String, strongBox: Boolean, windowSeconds: Int, unbound: Boolean): KeyPair {
    val builder = KeyGenParameterSpec.Builder(
      name,
      KeyProperties.PURPOSE_SIGN
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
    if (unbound) {
      // Unbound: never prompts, but only signs while the device is unlocked.
      builder.setUserAuthenticationRequired(false)
        .setUnlockedDeviceRequired(true)
    } else {
      // Enrolling a new biometric permanently invalidates a bound key.
      builder.setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true)
        .setUserAuthenticationParameters(
          windowSeconds,
          KEY_PHONE_UNLOCK
        )
    }
    if (strongBox) {
      builder.setIsStrongBoxBacked(true)
    }
    val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
    generator.initialize(builder.build())
    return generator.generateKeyPair()
  }

  private fun keyInfo(key: PrivateKey): KeyInfo? = try {
    KeyFactory.getInstance(key.algorithm, KEYSTORE)
      .getKeySpec(key, KeyInfo::class.java)
  } catch (e: Exception) {
    null
  }

  /**
   * Before API 31 only isInsideSecureHardware is available, so a StrongBox key reports "tee"
   * there.
   */
  private fun storageOf(key: PrivateKey): String {
    val info = keyInfo(key) ?: return "software"
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      when (info.securityLevel) {
        KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
        else -> "software"
      }
    } else {
      @Suppress("DEPRECATION")
      if (info.isInsideSecureHardware) "tee" else "software"
    }
  }

  /**
   * Keystore keys have no password. The result is null when the alias is missing or the entry is
   * not a private key.
   */
  private fun loadKey(name: String): PrivateKey? {
    val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    return ks.getKey(name, null) as? PrivateKey
  }

  private fun deleteEntry(name: String) {
    val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    if (ks.containsAlias(name)) {
      ks.deleteEntry(name)
    }
  }
}
