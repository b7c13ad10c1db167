/*
 * Robolectric tests cover sign-in against standIn, which is started before each test and stopped
 * after it. A password login or a scanned QR code ends in MainActivity with the session stored as
 * cookie strings, tokens and REMEMBERED. A wrong password toasts and stays, and a remembered user
 * skips the form. LoadingScreenActivity refreshes the access token and opens MainActivity after a
 * delay, or clears the session down to the theme, review and first-open keys when the refresh is
 * refused, fails, or has no token. signIn() has to run first in the refresh tests, because they
 * build on the session it stores.
 */
package com.quaridex.pulso_eleventa

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.auth0.android.jwt.JWT
import com.google.gson.Gson
import com.google.zxing.client.android.Intents
import com.quaridex.pulso_eleventa.fragments.WebviewModalFragment
import com.quaridex.pulso_eleventa.helpers.RefreshTokenHelper
import com.quaridex.pulso_eleventa.objects.QRData
import com.quaridex.pulso_eleventa.util.QR_KEY
import com.quaridex.pulso_eleventa.util.encrypt
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.signin.SignInStandIn

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The address and password that standIn accepts; any other password is refused in the
     * wrong-pair test.
     */
    private val standIn = SignInStandIn("ana@tienda.example", "secreta")

    @Before fun start() = standIn.start()
    @After fun stop() = standIn.stop()

    private fun logIn(user: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_login_email).setText(user)
        activity.findViewById<EditText>(R.id.et_login_password).setText(password)
        activity.findViewById<View>(R.id.login_button).performClick()
        return activity
    }

    @Test fun `the right pair stores the session and opens MainActivity`() {
        // Spaces around the address show the login trims the email before sending it.
        val activity = logIn(" ana@tienda.example ", "secreta")
        // The login answers asynchronously, so the test polls until the activity finishes instead
        // of checking at once.
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, activity.nextStarted())
        assertEquals(app.getString(R.string.auth200), ShadowToast.getTextOfLatestToast())
        val prefs = prefs()
        // Each cookie preference stores a whole "name=value" pair, so every key is checked only
        // for its cookie-name prefix.
        listOf("USERNAME" to "username=", "COMMERCE NAME" to "commerce_name=", "COGNITO" to "cognito=",
            "ACCESS TOKEN" to "access_token=", "COOKIE REFRESH" to "refresh_token=").forEach { (key, cookie) ->
            assertTrue(key, prefs.getString(key, "")!!.startsWith(cookie))
        }
        // The stored ID token must parse as a JWT carrying the signed-in email as a claim.
        assertEquals("ana@tienda.example", JWT(prefs.getString("ID TOKEN", "")!!).getClaim("email").asString())
        assertTrue(JWT(prefs.getString("ATOKEN", "")!!).getClaim("client_id").asString()!!.isNotEmpty())
        assertTrue(prefs.getString("REFRESH TOKEN", "")!!.isNotEmpty())
        assertTrue(prefs.getBoolean("REMEMBERED", false))
    }

    @Test fun `a wrong pair toasts auth401 and stays`() {
        val activity = logIn("ana@tienda.example", "otra")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.auth401), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A refused login must not mark the user as remembered.
        assertFalse(prefs().contains("REMEMBERED"))
    }

    @Test fun `first launch is recorded, a remembered user goes straight to MainActivity`() {
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The first launch writes firstOpen as a positive number and REVIEW DONE as false; the
        // default of true shows the false value was written, not missing.
        assertTrue(prefs().getLong("firstOpen", 0) > 0)
        assertFalse(prefs().getBoolean("REVIEW DONE", true))
        assertFalse(first.isFinishing)
        prefs().edit().putBoolean("REMEMBERED", true).commit()
        val remembered = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, remembered.nextStarted())
        assertTrue(remembered.isFinishing)
    }

    @Test fun `forgot password opens its page in a sheet that resizes for the keyboard and closes`() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tv_forgot_password).performClick()
        shadowOf(activity.mainLooper).idle()
        val modal = activity.supportFragmentManager.findFragmentByTag("TAG") as WebviewModalFragment
        val webView = modal.requireView().findViewById<WebView>(R.id.modalWebview)
        assertEquals("https://app.example/auth/forgot_password", shadowOf(webView).lastLoadedUrl)
        // The mask keeps only the adjust bits of softInputMode, so other soft-input flags cannot
        // affect the comparison.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
        modal.requireView().findViewById<Toolbar>(R.id.close_toolbar).menu.performIdentifierAction(R.id.close, 0)
        shadowOf(activity.mainLooper).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("TAG"))
    }

    /**
     * QRAuthActivity starts a scanner for a result; the helper answers it with contents under
     * Intents.Scan.RESULT and returns whatever activity it starts next.
     */
    private fun scan(contents: String?): Intent {
        val activity = Robolectric.buildActivity(QRAuthActivity::class.java).setup().get()
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
        return shadowOf(activity).nextStartedActivity
    }

    @Test fun `a QR code signs in through LoginActivity`() {
        // The IV is 16 characters and is passed to encrypt for both fields, then carried in the
        // code itself.
        val iv = "a1b2c3d4e5f6g7h8"
        // The user and password are encrypted with QR_KEY and that IV; the fourth field is passed
        // through as given.
        val code = QRData("ana@tienda.example".encrypt(QR_KEY, iv), "secreta".encrypt(QR_KEY, iv), iv, "2026-12-18")
        val login = Robolectric.buildActivity(LoginActivity::class.java, scan(Gson().toJson(code))).setup().get()
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, login.nextStarted())
        assertTrue(prefs().getBoolean("REMEMBERED", false))
    }

    @Test fun `a bad code toasts unknownError and returns to LoginActivity`() {
        // JSON with the expected field names whose values cannot be decrypted must route back to
        // LoginActivity with no credentials.
        val next = scan("{\"user\":\"x\",\"pass\":\"y\",\"iv\":\"z\"}")
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertNull(next.getStringExtra("user"))
        assertEquals(app.getString(R.string.unknownError), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Signs in with the accepted pair and waits for MainActivity, so the session keys exist for
     * the refresh tests.
     */
    private fun signIn() = logIn("ana@tienda.example", "secreta").let { waitUntil { it.isFinishing }; it.nextStarted() }

    @Test fun `a refreshed token opens MainActivity a second later`() {
        signIn()
        val oldToken = prefs().getString("ATOKEN", "")
        val loading = Robolectric.buildActivity(LoadingScreenActivity::class.java).setup().get()
        val start = SystemClock.uptimeMillis()
        var started: String? = null
        // Each poll advances the main looper 100 ms, so a delayed start runs after enough
        // simulated time.
        waitUntil { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); started = loading.nextStarted(); started != null }
        assertEquals(MainActivity::class.java.name, started)
        // MainActivity must start no sooner than 1000 ms after the loading screen was created.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000)
        assertNotEquals(oldToken, prefs().getString("ATOKEN", ""))
        // The ACCESS TOKEN cookie is rebuilt from the new ATOKEN, e.g. "access_token=" followed by
        // that token.
        assertTrue(prefs().getString("ACCESS TOKEN", "")!!.startsWith("access_token=" + prefs().getString("ATOKEN", "")))
    }

    @Test fun `a refused refresh signs out keeping the theme and review state`() {
        signIn()
        prefs().edit().putString("REFRESH TOKEN", "caducado").putString("NIGHTMODE", "dark").commit()
        // REVIEW DONE is false here because the first LoginActivity launch in signIn() wrote it.
        val kept = mapOf("NIGHTMODE" to "dark", "REVIEW DONE" to false, "firstOpen" to prefs().getLong("firstOpen", 0))
        val loading = Robolectric.buildActivity(LoadingScreenActivity::class.java).setup().get()
        waitUntil { loading.isFinishing }
        assertEquals(LoginActivity::class.java.name, loading.nextStarted())
        // Exact equality shows the refused refresh removed every session key and kept only these
        // three.
        assertEquals(kept, prefs().all)
    }

    @Test fun `a refresh that fails or has no stored token signs out`() {
        // With nothing stored, refreshToken returns 400.
        assertEquals(400, RefreshTokenHelper().refreshToken(prefs()))
        signIn()
        // Stopping standIn makes the refresh request fail, which must also sign out.
        standIn.stop()
        val loading = Robolectric.buildActivity(LoadingScreenActivity::class.java).setup().get()
        waitUntil { loading.isFinishing }
        assertEquals(LoginActivity::class.java.name, loading.nextStarted())
    }
}
