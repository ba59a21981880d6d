// Stand-in for the phone's hardware keystore (a device; Robolectric has none): a JCA provider named
// "AndroidKeyStore" that makes real software EC keys as a KeyGenParameterSpec asks, keeps them by
// alias and reports their KeyInfo as the key was asked for. Like a phone without StrongBox, it
// refuses a StrongBox key. It enforces no user authentication.
package phone

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1", "the phone's keystore, in software") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
    put("KeyFactory.EC", Factory::class.java.name)
  }

  companion object {
    private val keys = HashMap<String, PrivateKey>()
    private val infos = HashMap<Key, KeyInfo>()

    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreProvider())
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException()
  }

  class Generator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun generateKeyPair(): KeyPair {
      if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("This phone has no StrongBox.")
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      keys[spec.keystoreAlias] = pair.private
      infos[pair.private] = with(spec) {
        // The key size is fixed at 256 and the security level at software, whatever the spec asks.
        // The phone's keystore reports the key's own size and, where it has secure hardware, that
        // hardware's level.
        KeyInfo(keystoreAlias, false, KeyProperties.ORIGIN_GENERATED, 256, keyValidityStart,
          keyValidityForOriginationEnd, keyValidityForConsumptionEnd, purposes, encryptionPaddings,
          signaturePaddings, digests, blockModes, isUserAuthenticationRequired,
          userAuthenticationValidityDurationSeconds, userAuthenticationType, false,
          isUserAuthenticationValidWhileOnBody, isUnlockedDeviceRequired, isUserPresenceRequired,
          isInvalidatedByBiometricEnrollment, isUserConfirmationRequired,
          KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT)
      }
      return pair
    }
  }

  class Factory : KeyFactorySpi() {
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T = keySpec.cast(infos.getValue(key))

    override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = unsupported()

    override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = unsupported()

    override fun engineTranslateKey(key: Key?): Key = unsupported()
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineContainsAlias(alias: String) = alias in keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)?.let(infos::remove)
    }

    /**
     * On a phone the keystore keeps a certificate for each key pair it generates. Here none
     * exists, and asking for one throws UnsupportedOperationException.
     */
    override fun engineGetCertificateChain(alias: String?): Array<Certificate> = unsupported()

    override fun engineGetCertificate(alias: String?): Certificate = unsupported()

    override fun engineGetCreationDate(alias: String?): Date = unsupported()

    override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = unsupported()

    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = unsupported()

    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = unsupported()

    override fun engineAliases(): Enumeration<String> = unsupported()

    override fun engineSize(): Int = unsupported()

    override fun engineIsKeyEntry(alias: String?): Boolean = unsupported()

    override fun engineIsCertificateEntry(alias: String?): Boolean = unsupported()

    override fun engineGetCertificateAlias(cert: Certificate?): String = unsupported()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
  }
}
