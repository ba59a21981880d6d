// Stand-in for the phone's biometric prompt (a device), registered in robolectric.properties: the user
// answers at once as `confirms` says, and a success hands back the CryptoObject that the prompt was
// given, as a phone does (Robolectric's own shadow hands back none).
package phone

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class)
class ShadowPhoneBiometricPrompt {
  @Implementation
  fun authenticate(
    crypto: BiometricPrompt.CryptoObject,
    cancel: CancellationSignal,
    executor: Executor,
    callback: BiometricPrompt.AuthenticationCallback,
  ) = answer(crypto, executor, callback)

  @Implementation
  fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
    answer(null, executor, callback)

  private fun answer(crypto: BiometricPrompt.CryptoObject?, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
    executor.execute {
      if (confirms) {
        callback.onAuthenticationSucceeded(
          BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
      } else {
        callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
      }
    }

  companion object {
    /** Whether the user confirms the prompts; false cancels them. */
    var confirms = true
  }
}
