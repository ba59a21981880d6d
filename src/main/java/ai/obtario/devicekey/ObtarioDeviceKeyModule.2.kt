package ai.obtario.devicekey

/**
 * Provider name of the platform keystore; it must match exactly.
 */
private const val KEYSTORE = "AndroidKeyStore"
private const val KEY_PHONE_UNLOCK = 3
private const val NEEDS_UNLOCK = "ERR_NEEDS_UNLOCK"

// Strong biometric or device credential.
private const val PHONE_UNLOCK = 32783

// Maps the requested unlock methods to the prompt's allowed authenticators.
internal fun promptFor(methods: String): Int = when (methods) {
  // Weak biometric or device credential.
  "any" -> 33023
  // Device credential only.
  "credential" -> 32768
  else -> PHONE_UNLOCK
}
