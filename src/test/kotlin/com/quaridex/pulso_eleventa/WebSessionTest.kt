/*
 * Robolectric tests start MainActivity, ScannerActivity and UITestActivity and inspect the
 * TurboSessionNavHostFragment found in each one's nav_host. storeSession seeds four cookie
 * preferences before every test, and every session is expected to load its start page with those
 * cookies set for the web app host. Clicks are replayed through the WebView's client, so the path
 * configuration decides the destination. The tests check plain and modal destinations, custom tabs
 * for other links, the error view, and the 401 redirect to the loading screen. The home toolbar's
 * feedback and settings items are covered too.
 */
package com.quaridex.pulso_eleventa

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.quaridex.pulso_eleventa.fragments.NativeViewerFragment
import com.quaridex.pulso_eleventa.fragments.ScannerWebFragment
import com.quaridex.pulso_eleventa.fragments.WebBottomSheetFragment
import com.quaridex.pulso_eleventa.fragments.WebFragment
import com.quaridex.pulso_eleventa.fragments.WebHomeFragment
import com.quaridex.pulso_eleventa.fragments.WebModalFragment
import com.quaridex.pulso_eleventa.fragments.WebviewModalFragment
import com.quaridex.pulso_eleventa.util.NEW_FEATURES_URL
import dev.hotwire.turbo.session.TurboSessionNavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSessionTest {
    @Before fun storeSession() {
        // Values are full "name=value" strings, and assertStartedWithCookies expects them joined
        // in this order.
        prefs().edit().putString("ACCESS TOKEN", "access_token=at1").putString("USERNAME", "username=ana")
            .putString("COMMERCE NAME", "commerce_name=Tienda").putString("COGNITO", "cognito=c1").commit()
    }

    private fun start(activity: Class<out AppCompatActivity>): Pair<AppCompatActivity, TurboSessionNavHostFragment> {
        val started = Robolectric.buildActivity(activity).setup().get()
        return started to started.supportFragmentManager.findFragmentById(R.id.nav_host) as TurboSessionNavHostFragment
    }

    /** Plays a link clicked in the session's WebView, as the web engine hands it to the WebViewClient. */
    private fun TurboSessionNavHostFragment.click(url: String) {
        val webView = session.webView
        // A true return means the app handles the link itself instead of letting the WebView load
        // it; idling the looper then runs the navigation it posted.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url)))
        shadowOf(webView.context.mainLooper).idle()
    }

    private fun assertStartedWithCookies(host: TurboSessionNavHostFragment, location: String) {
        assertEquals(location, shadowOf(host.session.webView).lastLoadedUrl)
        // CookieManager returns the cookies for the host joined by "; ", so all four must be set
        // on the web app origin.
        assertEquals("access_token=at1; username=ana; commerce_name=Tienda; cognito=c1",
            CookieManager.getInstance().getCookie("https://webapp.example"))
    }

    @Test fun `the main session loads the web app with the native agent and the stored cookies`() {
        val (_, host) = start(MainActivity::class.java)
        assertTrue(host.currentDestination is WebHomeFragment)
        // The user agent must begin with the Turbo Native Android prefix for the web app to see a
        // native client.
        assertTrue(host.session.webView.settings.userAgentString.startsWith("Turbo Native Android "))
        assertStartedWithCookies(host, "https://webapp.example")
    }

    @Test fun `web app links stay in the app, modal paths slide in, other links open a custom tab`() {
        val (activity, host) = start(MainActivity::class.java)
        host.click("https://webapp.example/ventas")
        // Comparing exact classes rules out a modal destination for a plain path.
        assertEquals(WebFragment::class.java, host.currentDestination!!.javaClass)
        assertEquals("https://webapp.example/ventas", shadowOf(host.session.webView).lastLoadedUrl)

        val modal = "https://webapp.example/ventas/new"
        // For a path the configuration marks as modal, the navigation options use nav_slide_enter
        // as the enter animation.
        assertEquals(R.anim.nav_slide_enter, host.currentDestination!!.getNavigationOptions(modal, host.pathConfiguration.properties(modal))!!.enterAnim)
        host.click(modal)
        assertTrue(host.currentDestination is WebModalFragment)

        // Another host and plain http on the web app host both leave the app through ACTION_VIEW,
        // and the current destination stays the same.
        for (url in listOf("https://tienda.example/ayuda", "http://webapp.example/ventas")) {
            host.click(url)
            val tab = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, tab.action to tab.dataString)
            assertTrue(host.currentDestination is WebModalFragment)
        }
    }

    @Test fun `a 401 goes to the loading screen, another status shows its error view and Retry reloads`() {
        val (activity, host) = start(MainActivity::class.java)
        host.click("https://webapp.example/ventas")
        val webView = host.session.webView
        val client = shadowOf(webView).webViewClient
        // A 502 response shows the error500 title and a message with the status in parentheses,
        // e.g. " (502).".
        client.onReceivedHttpError(webView, request("https://webapp.example/ventas"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        val error = host.currentDestination!!.fragment.requireView()
        assertEquals(app.getString(R.string.error500Title), error.findViewById<TextView>(R.id.errorTitle).text)
        assertEquals(app.getString(R.string.error500) + " (502).", error.findViewById<TextView>(R.id.errorMessage).text.toString())
        error.findViewById<MaterialButton>(R.id.retryBtn).performClick()
        // Retry reloads the session's WebView exactly once.
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // A 401 response instead restarts at LoadingScreenActivity and finishes MainActivity.
        client.onReceivedHttpError(webView, request("https://webapp.example/ventas"), WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null))
        assertEquals(LoadingScreenActivity::class.java.name, activity.nextStarted())
        assertTrue(activity.isFinishing)
    }

    @Test fun `the home toolbar opens the feedback modal and the settings`() {
        val (activity, host) = start(MainActivity::class.java)
        val toolbar = host.currentDestination!!.fragment.requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.feedback, 0)
        shadowOf(activity.mainLooper).idle()
        // The feedback item opens the web modal under the tag "TAG" with NEW_FEATURES_URL as its
        // address.
        val modal = activity.supportFragmentManager.findFragmentByTag("TAG") as WebviewModalFragment
        assertEquals(NEW_FEATURES_URL, modal.requireArguments().getString("WebviewURL"))
        toolbar.menu.performIdentifierAction(R.id.settings, 0)
        assertEquals(SettingsActivity::class.java.name, activity.nextStarted())
    }

    @Test fun `modal destinations show a close icon in place of back`() {
        val (_, host) = start(MainActivity::class.java)
        // Each path suffix maps to a modal destination type through the path configuration.
        for ((path, destination) in listOf("/new" to WebModalFragment::class.java,
                "/sheet" to WebBottomSheetFragment::class.java, "/native" to NativeViewerFragment::class.java)) {
            host.click("https://webapp.example/ventas$path")
            assertEquals(destination, host.currentDestination!!.javaClass)
            // A non-null navigation icon shows each modal toolbar still gets a close icon.
            assertNotNull(host.currentDestination!!.toolbarForNavigation()!!.navigationIcon)
        }
    }

    @Test fun `the scanner session opens the history with the stored cookies`() {
        val (_, host) = start(ScannerActivity::class.java)
        assertTrue(host.currentDestination is ScannerWebFragment)
        // The scanner session starts on the history page rather than the web app root.
        assertStartedWithCookies(host, "https://webapp.example/historial")
    }

    @Test fun `the UI test session opens the screenshot page with the stored cookies`() {
        val (_, host) = start(UITestActivity::class.java)
        // The UI test session starts on the screenshot page with the same cookies.
        assertStartedWithCookies(host, "https://webapp.example/screenshot")
    }
}
