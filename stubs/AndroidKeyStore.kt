// Stand-in for the phone's key store, which is the device's own and which Robolectric lacks: a JCA provider
// named "AndroidKeyStore" that keeps P-256 keys in memory, reports their KeyInfo, and signs with a key that
// needs a user unlock only while a strong biometric unlock is within the key's window.
package stubs

import android.content.pm.PackageManager
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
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
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import org.robolectric.RuntimeEnvironment

object AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for the phone's key store") {
    /** Whether the phone has secure hardware; without it every key is a software key. */
    @JvmStatic var secureHardware = true
    private var unlockedAt: Long? = null
    private val stored = LinkedHashMap<String, StoredKey>()

    /** The private half as the key store hands it out: a handle, never the key's bytes. */
    class StoredKey(val real: PrivateKey, val spec: KeyGenParameterSpec, val level: Int) : PrivateKey {
        val alias: String get() = spec.keystoreAlias
        override fun getAlgorithm() = "EC"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    init {
        service("KeyStore") { Store() }
        service("KeyPairGenerator", "EC") { Generator() }
        service("KeyFactory", "EC") { Factory() }
        service("Signature", "SHA256withECDSA") { Signer() }
    }

    private fun service(type: String, algorithm: String = name, make: () -> Any) =
        putService(object : Service(this, type, algorithm, "stubs.AndroidKeyStore", null, null) {
            override fun newInstance(param: Any?) = make()
        })

    /** Puts an empty key store on the phone, as it is before the app starts. */
    @JvmStatic fun install() {
        Security.removeProvider(name)
        stored.clear()
        unlockedAt = null
        secureHardware = true
        Security.addProvider(this)
    }

    /** A strong biometric success, as the key store learns of it from the sensor. */
    @JvmStatic fun unlock() {
        unlockedAt = SystemClock.elapsedRealtime()
    }

    private fun hasStrongBox() = RuntimeEnvironment.getApplication().packageManager
        .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = alias in stored
        override fun engineIsCertificateEntry(alias: String) = false
        // Gives null for every alias here, whereas Android's key store returns a certificate for
        // each key pair it generates.
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        // Always null in this stub, while Android's key store reports when the entry was created.
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<out Certificate>?) = no()
        override fun engineSetCertificateEntry(a: String, c: Certificate) = no()
        override fun engineStore(stream: OutputStream, password: CharArray?) = no()
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = no()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val s = params as KeyGenParameterSpec
            if (s.isStrongBoxBacked && !hasStrongBox()) throw StrongBoxUnavailableException()
            spec = s
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialised")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(s.algorithmParameterSpec) }
                .generateKeyPair()
            val level = when {
                !secureHardware -> KeyProperties.SECURITY_LEVEL_SOFTWARE
                s.isStrongBoxBacked -> KeyProperties.SECURITY_LEVEL_STRONGBOX
                else -> KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
            }
            val key = StoredKey(pair.private, s, level)
            stored[key.alias] = key
            return KeyPair(pair.public, key)
        }
    }

    class Factory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, spec: Class<T>): T {
            val k = key as? StoredKey ?: throw InvalidKeyException("not a key of this store")
            val s = k.spec
            return spec.cast(
                KeyInfo(
                    k.alias, k.level != KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.ORIGIN_GENERATED, 256,
                    null, null, null, s.purposes, arrayOf(), arrayOf(), s.digests, arrayOf(),
                    s.isUserAuthenticationRequired, s.userAuthenticationValidityDurationSeconds,
                    s.userAuthenticationType, k.level != KeyProperties.SECURITY_LEVEL_SOFTWARE, false, false, false,
                    s.isInvalidatedByBiometricEnrollment, false, k.level, -1,
                ),
            )
        }
        override fun engineGeneratePublic(spec: KeySpec): PublicKey = no()
        override fun engineGeneratePrivate(spec: KeySpec): PrivateKey = no()
        override fun engineTranslateKey(key: Key): Key = no()
    }

    class Signer : SignatureSpi() {
        private lateinit var sig: Signature
        override fun engineInitSign(privateKey: PrivateKey) {
            val k = privateKey as? StoredKey ?: throw InvalidKeyException("not a key of this store")
            val at = unlockedAt
            val window = k.spec.userAuthenticationValidityDurationSeconds * 1000L
            // A validity of -1, meaning authentication on every use, makes the window -1000 ms, so
            // initSign always throws here. On Android such a key lets initSign succeed, and the
            // signing must then be authorised through BiometricPrompt.
            if (k.spec.isUserAuthenticationRequired &&
                (at == null || SystemClock.elapsedRealtime() - at > window)
            ) throw UserNotAuthenticatedException("User not authenticated")
            sig = Signature.getInstance("SHA256withECDSA").apply { initSign(k.real) }
        }
        override fun engineInitVerify(publicKey: PublicKey) = throw InvalidKeyException("sign only")
        override fun engineUpdate(b: Byte) = sig.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = sig.update(b, off, len)
        override fun engineSign(): ByteArray = sig.sign()
        override fun engineVerify(sigBytes: ByteArray) = no()
        @Deprecated("JCA") override fun engineSetParameter(param: String, value: Any?) = no()
        @Deprecated("JCA") override fun engineGetParameter(param: String): Any = no()
    }

    private fun no(): Nothing = throw UnsupportedOperationException("not on the phone's key store")
}
