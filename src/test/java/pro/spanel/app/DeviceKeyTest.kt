/*
 * Exercises the DeviceKey plugin through the page's side of the bridge in AppTest, against the
 * in-memory key store in stubs and Robolectric shadows for build fields, system features,
 * biometrics and the clock. Phone features are set before start() because some are read at launch,
 * while build fields and the clock can change between calls. Each test drives create, sign,
 * remove, available or privacy and checks the answer's data or its error code. Signatures are
 * checked outside the app: pubkey rebuilds a P-256 public key from create's answer, and verifies
 * checks sign's output over the fixed message.
 */
package pro.spanel.app

import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.util.Base64
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock
import stubs.AndroidKeyStore

class DeviceKeyTest : AppTest() {
    /**
     * The Robolectric application, used to reach the package manager and biometric service shadows
     * both before and after start().
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads error.code, unlike error() in AppTest, which reads the message.
     */
    private fun JSONObject.code() = getJSONObject("error").getString("code")
    /**
     * The default message must stay "pair me", because verifies hashes exactly those bytes; any
     * other message makes verifies false.
     */
    private fun sign(options: String = """{"message":"pair me"}""") = call("DeviceKey", "sign", options)

    /** create's pubkey, the 65-byte uncompressed point, as a key to verify with. */
    private fun pubkey(r: JSONObject): ECPublicKey {
        val point = Base64.decode(r.data().getString("pubkey"), Base64.DEFAULT)
        assertEquals(65, point.size)
        // A first byte of 4 marks an uncompressed point: bytes 1 to 32 are X and bytes 33 to 64
        // are Y, which gives 1 + 32 + 32 = 65.
        assertEquals(4, point[0].toInt())
        // ECPublicKeySpec needs the curve's parameters, so they are taken from a throwaway
        // secp256r1 key made just for that.
        val params = (KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public as ECPublicKey).params
        // The signum 1 reads each 32-byte half as a positive number, even when its top bit is set.
        val w = ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, params)) as ECPublicKey
    }

    private fun verifies(key: ECPublicKey, r: JSONObject) = Signature.getInstance("SHA256withECDSA").run {
        initVerify(key)
        update("pair me".toByteArray())
        // The signature comes as URL-safe Base64 with no padding, a different encoding from the
        // standard Base64 of the pubkey.
        verify(Base64.decode(r.data().getString("signature"), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
    }

    @Test fun available_reportsThePhone() {
        ShadowBuild.setManufacturer("google")
        ShadowBuild.setModel("Pixel 7")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
        start()
        val d = call("DeviceKey", "available").data()
        // The manufacturer "google" and the model "Pixel 7" combine into "Google Pixel 7".
        assertEquals("Google Pixel 7", d.getString("model"))
        assertEquals("StrongBox", d.getString("hw"))
        assertEquals("android", d.getString("platform"))
        assertTrue(d.getBoolean("native") && d.getBoolean("bio"))
        assertTrue(d.getString("os").startsWith("Android "))
        // A model that already starts with the maker gives "Google Pixel 8", not "Google Google
        // Pixel 8". The change after start() also shows that the model is read on each call.
        ShadowBuild.setModel("Google Pixel 8")
        assertEquals("Google Pixel 8", call("DeviceKey", "available").data().getString("model"))
    }

    @Test fun create_makesTheKeyThatSignsWithNoPromptWhileUnlocked_andReplacesAnOldOne() {
        start()
        val r = call("DeviceKey", "create")
        // With no StrongBox feature set, the key lands in the trusted environment.
        assertEquals("TEE", r.data().getString("hw"))
        AndroidKeyStore.unlock()
        val s = sign()
        assertTrue(s.getBoolean("success"))
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertTrue(verifies(pubkey(r), s))
        val again = pubkey(call("DeviceKey", "create"))
        // Both sign() calls here run with the newest key: the new pubkey verifies and the first
        // one no longer does. The unlock from earlier still counts, because the key store holds a
        // single unlock time for all keys.
        assertTrue(verifies(again, sign()) && !verifies(pubkey(r), sign()))
    }

    @Test fun create_usesStrongBoxWhereThePhoneHasIt() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
        start()
        assertEquals("StrongBox", call("DeviceKey", "create").data().getString("hw"))
    }

    @Test fun create_refusesWithoutBiometricSecureHardwareOrAKey() {
        start()
        // An empty alias fails at key generation, before any check of hardware or biometrics.
        assertEquals("KEYGEN", call("DeviceKey", "create", """{"alias":""}""").code())
        AndroidKeyStore.secureHardware = false
        assertEquals("NO_SECURE_HW", call("DeviceKey", "create").code())
        // After the refusal, no key remains under "spanel-device" in the store.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("spanel-device"))
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // secureHardware is still false here, so the expected NO_BIOMETRIC shows that the
        // biometric refusal wins over the hardware one.
        assertEquals("NO_BIOMETRIC", call("DeviceKey", "create").code())
    }

    @Test fun sign_promptsWhenAskedOrOnceTheUnlockHasLapsed() {
        start()
        val key = pubkey(call("DeviceKey", "create"))
        AndroidKeyStore.unlock()
        // 301 seconds after the unlock, the test expects the silent path to have lapsed, so a
        // plain sign must prompt.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301))
        for (options in listOf("""{"message":"pair me"}""", """{"message":"pair me","prompt":true}""")) {
            val cb = send("DeviceKey", "sign", options)
            // sign runs on the bridge's thread, so the prompt shows up only once the main looper
            // has run.
            await { ShadowBiometricPrompt.getCurrentPrompt() }
            // The unlock comes before the prompt succeeds because the key store refuses initSign
            // unless a recent unlock is recorded.
            AndroidKeyStore.unlock()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            assertTrue(verifies(key, answer(cb)))
        }
        val cb = send("DeviceKey", "sign", """{"message":"pair me","prompt":true}""")
        await { ShadowBiometricPrompt.getCurrentPrompt() }
        // Failing the prompt with code 13 and the text "Cancel" must answer CANCELLED.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Cancel")
        assertEquals("CANCELLED", answer(cb).code())
    }

    @Test fun sign_refusesWithoutMessageOrKey() {
        start()
        // A missing message is refused with only a message, which error() reads. A message with no
        // key gives the code NO_KEY.
        assertEquals("no message", sign("{}").error())
        assertEquals("NO_KEY", sign().code())
    }

    @Test fun privacy_setsAndClearsFlagSecure() {
        start()
        val flags = { activity.window.attributes.flags and FLAG_SECURE }
        // With no options at all, privacy sets FLAG_SECURE, the same as on:true.
        call("DeviceKey", "privacy")
        assertEquals(FLAG_SECURE, flags())
        call("DeviceKey", "privacy", """{"on":false}""")
        assertEquals(0, flags())
        call("DeviceKey", "privacy", """{"on":true}""")
        assertEquals(FLAG_SECURE, flags())
    }

    @Test fun remove_deletesTheKey() {
        start()
        call("DeviceKey", "create")
        AndroidKeyStore.unlock()
        assertTrue(call("DeviceKey", "remove").getBoolean("success"))
        assertEquals("NO_KEY", sign().code())
        // Removing when no key is left still succeeds.
        assertTrue(call("DeviceKey", "remove").getBoolean("success"))
    }
}
