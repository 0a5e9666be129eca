/*
 * Exposes a hardware-backed P-256 signing key to the web layer as a Capacitor plugin. create makes
 * a fresh key pair under the alias, replacing any old one. It tries StrongBox first, then the TEE,
 * refuses keys kept only in software, and returns the public key as a base64 uncompressed point.
 * sign produces SHA256withECDSA signatures, signing directly while the 300-second unlock window is
 * open and showing a strong biometric prompt otherwise or when asked. create, sign and remove
 * share the alias taken from the call, which falls back to "spanel-device".
 */
package pro.spanel.app

import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import android.view.WindowManager

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Phone pairing: the phone's sign-in key is made inside the phone's own
 * chip (Secure Hardware / StrongBox). The private half stays in the Android
 * key store. Using it needs a strong biometric unlock, which stays valid for
 * 300 seconds.
 */
@CapacitorPlugin(name = "DeviceKey")
class DeviceKeyPlugin : Plugin() {

    /**
     * A new KeyStore instance must be loaded before use; load(null) does this for the Android key
     * store, which needs no file or password.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun alias(call: PluginCall): String = call.getString("alias") ?: "spanel-device"

    /**
     * The StrongBox feature flag and builder option exist only from API 28, so older releases
     * report no StrongBox.
     */
    private fun hasStrongBox(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)

    @PluginMethod
    fun available(call: PluginCall) {
        // True only when a strong-class biometric is enrolled and usable right now.
        val bio = BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // This hw value reports only whether StrongBox is offered; create reports where the key
        // actually landed. For model, MANUFACTURER "google" with MODEL "Pixel 7" gives "Google
        // Pixel 7", while a model already starting with the maker, ignoring case, is kept as is.
        call.resolve(
            JSObject()
                .put("native", true)
                .put("bio", bio)
                .put("platform", "android")
                .put("hw", if (hasStrongBox()) "StrongBox" else "TEE")
                .put(
                    "model",
                    if (Build.MODEL.startsWith(maker, ignoreCase = true)) Build.MODEL
                    else "$maker ${Build.MODEL}",
                )
                .put("os", "Android ${Build.VERSION.RELEASE}")
        )
    }

    /**
     * Builds a sign-only P-256 key with SHA-256 digests. Enrolling a new biometric invalidates the
     * key, after which signing fails and sign reports NO_KEY.
     */
    private fun spec(alias: String, strongBox: Boolean): KeyGenParameterSpec {
        val b = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            // A biometric unlock is needed to use the key; one unlock lasts 300 seconds.
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // On API 30 and up the unlock window is tied to strong biometrics; older releases only get
        // the deprecated duration call, which sets no authenticator type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.setUserAuthenticationParameters(
                /* seconds = */ 300,
                /* bits = */ KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
        } else {
            @Suppress("DEPRECATION")
            b.setUserAuthenticationValidityDurationSeconds(300)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            b.setIsStrongBoxBacked(strongBox)
        }
        return b.build()
    }

    @PluginMethod
    fun create(call: PluginCall) {
        // The key requires a biometric unlock, so without a strong biometric it could never be
        // used.
        val canBio = BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
        if (!canBio) {
            call.reject("Set up a fingerprint or face unlock on this phone first.", "NO_BIOMETRIC")
            return
        }
        val a = alias(call)
        try {
            val ks = store()
            // Deleting first means each create yields a brand-new key; any public key handed out
            // earlier stops matching.
            if (ks.containsAlias(a)) ks.deleteEntry(a)
            val kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
            var hw = "TEE"
            val kp = try {
                // Throwing here sends the no-StrongBox case down the same TEE fallback used when
                // StrongBox generation itself fails.
                if (!hasStrongBox()) throw StrongBoxUnavailableException()
                kpg.initialize(spec(a, strongBox = true))
                kpg.generateKeyPair().also { hw = "StrongBox" }
            } catch (e: StrongBoxUnavailableException) {
                kpg.initialize(spec(a, strongBox = false))
                kpg.generateKeyPair()
            }
            // Require hardware, not the software-only fallback.
            val info = KeyFactory.getInstance(kp.private.algorithm, "AndroidKeyStore")
                .getKeySpec(kp.private, KeyInfo::class.java)
            // API 31 and up report a security level; older releases only expose the deprecated
            // secure-hardware flag.
            val secure = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                info.securityLevel != KeyProperties.SECURITY_LEVEL_SOFTWARE
            } else {
                @Suppress("DEPRECATION") info.isInsideSecureHardware
            }
            if (!secure) {
                // Removed so no software-only key stays under the alias.
                ks.deleteEntry(a)
                call.reject("This phone has no secure key storage.", "NO_SECURE_HW")
                return
            }
            val pub = kp.public as ECPublicKey
            // 65 bytes: the 0x04 uncompressed marker, then X at offsets 1..32 and Y at 33..64.
            val point = ByteArray(65).also { pt ->
                pt[0] = 0x04
                // The coordinates must be exactly 32 bytes each in the uncompressed
                // point. Java also hands back one stray sign byte when the top bit is set.
                fixed32(pub.w.affineX).copyInto(pt, 1)
                fixed32(pub.w.affineY).copyInto(pt, 33)
            }
            call.resolve(
                JSObject()
                    .put("pubkey", Base64.encodeToString(point, Base64.NO_WRAP))
                    .put("hw", hw)
                    .put("bio", true)
            )
        } catch (e: Exception) {
            call.reject("The key could not be made: ${e.javaClass.simpleName}", "KEYGEN")
        }
    }

    /** An ECPoint coordinate as exactly 32 bytes, big-endian, no sign byte. */
    private fun fixed32(n: BigInteger): ByteArray {
        // toByteArray gives the minimal two's-complement form. For example, a coordinate whose top
        // bit is set comes back as 33 bytes led by 0x00, and one whose top byte is zero comes back
        // as 31 bytes and gets one zero byte prepended.
        val raw = n.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size) // drop the sign byte
            else -> ByteArray(32 - raw.size) + raw                    // left-pad
        }
    }

    /** Signs with no prompt; throws UserNotAuthenticatedException when no unlock is in effect. */
    fun signNow(alias: String, message: String): String {
        // getKey returns null for an unknown alias, which becomes IllegalStateException; callers
        // turn that into NO_KEY.
        val key = store().getKey(alias, null) as PrivateKey? ?: throw IllegalStateException("no key")
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(message.toByteArray()) }
        // The result is the DER-encoded ECDSA signature, base64url without padding or line breaks.
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
    }

    @PluginMethod
    fun sign(call: PluginCall) {
        val a = alias(call)
        val message = call.getString("message") ?: return call.reject("no message")
        // The prompt only shows when the caller asks for it, or when no
        // unlock is in effect yet; otherwise the key signs right away.
        val noPrompt = call.getBoolean("prompt", false) != true
        if (noPrompt) {
            try {
                return call.resolve(JSObject().put("signature", signNow(a, message)))
            } catch (e: UserNotAuthenticatedException) {
                // Android's own auth window ran out -- fall through to prompt once.
            } catch (e: Exception) {
                // Any other failure, such as a missing or invalidated key, is reported as a lost
                // key.
                return call.reject("The phone key is gone. Pair this phone again.", "NO_KEY")
            }
        }
        // BiometricPrompt has to be created and shown on the main thread.
        activity.runOnUiThread {
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(context),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                        // The successful unlock opens the key store's 300-second window, so
                        // signNow works here without a CryptoObject, and later sign calls inside
                        // the window skip the prompt.
                        try { call.resolve(JSObject().put("signature", signNow(a, message))) }
                        catch (e: Exception) { call.reject("The phone key is gone. Pair this phone again.", "NO_KEY") }
                    }
                    override fun onAuthenticationError(code: Int, err: CharSequence) {
                        // Errors, including the user pressing Cancel, reject with the system's
                        // message under the CANCELLED code.
                        call.reject(err.toString(), "CANCELLED")
                    }
                })
            // Confirmation is required so a passive biometric such as face still needs an explicit
            // tap. A negative button text is needed because device credentials are not allowed.
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(call.getString("title") ?: "Confirm it is you")
                    .setSubtitle("sPanel")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText("Cancel")
                    .setConfirmationRequired(true)
                    .build()
            )
        }
    }

    /**
     * Block screenshots and the recents preview while the caller turns it on,
     * by setting or clearing FLAG_SECURE on the activity window.
     */
    @PluginMethod
    fun privacy(call: PluginCall) {
        // A missing "on" defaults to turning protection on.
        val on = call.getBoolean("on", true) == true
        // The window flags are changed on the UI thread, and the call resolves only after that.
        activity.runOnUiThread {
            if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            call.resolve()
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        // Failures are ignored, so removing an absent alias still resolves.
        try { store().deleteEntry(alias(call)) } catch (_: Exception) {}
        call.resolve()
    }
}
