/*
 * Hosts the Turbo session named "main", which starts at the web app root, has five fragment
 * destinations and reads its routing rules from the bundled asset json/configuration.json. When
 * Turbo creates the session, onSessionCreated tags the WebView user agent and applies the
 * day/night theme. It then copies four stored values from the "SHARED_PREF" preferences into the
 * app-wide CookieManager for the web app origin. Only cookie names, never values, are written to
 * the log.
 */
package com.quaridex.pulso_eleventa.navHostFragments

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quaridex.pulso_eleventa.fragments.NativeViewerFragment
import com.quaridex.pulso_eleventa.fragments.WebBottomSheetFragment
import com.quaridex.pulso_eleventa.fragments.WebFragment
import com.quaridex.pulso_eleventa.fragments.WebHomeFragment
import com.quaridex.pulso_eleventa.fragments.WebModalFragment
import com.quaridex.pulso_eleventa.util.initDayNightTheme
import dev.hotwire.turbo.config.TurboPathConfiguration
import dev.hotwire.turbo.session.TurboSessionNavHostFragment
import kotlin.reflect.KClass

class MainSessionNavHostFragment : TurboSessionNavHostFragment(){


    override val sessionName: String = "main"
    override val startLocation: String = "https://webapp.example"

    override val registeredActivities: List<KClass<out AppCompatActivity>>
        get() = listOf()

    override val registeredFragments: List<KClass<out Fragment>>
        get() = listOf(WebFragment::class, WebModalFragment::class, WebBottomSheetFragment::class, WebHomeFragment::class, NativeViewerFragment::class)

    override val pathConfigurationLocation: TurboPathConfiguration.Location
        get() = TurboPathConfiguration.Location("json/configuration.json")
    override fun onSessionCreated() {
        super.onSessionCreated()
        session.webView.settings.userAgentString = customUserAgent(session.webView)
        session.webView.initDayNightTheme()
        loadCookies(session.webView)
    }

    /**
     * Keeps the stock agent after a fixed prefix, so "Mozilla/5.0 ..." becomes "Turbo Native
     * Android Mozilla/5.0 ...".
     */
    private fun customUserAgent(webView: WebView) :String {

        return "Turbo Native Android ${webView.settings.userAgentString}"

    }
    private fun loadCookies(session: WebView){
        // Without an attached activity, pref is null and every entry below becomes null.
        val pref = activity?.getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)
        // Each entry is handed to setCookie whole, so it has to be a complete cookie string such
        // as name=value; path=/. A missing key gives an empty string.
        val token = arrayOf(
            pref?.getString("ACCESS TOKEN",""),
            pref?.getString("USERNAME",""),
            pref?.getString("COMMERCE NAME",""),
            pref?.getString("COGNITO","")
        )
        val cookieManager = CookieManager.getInstance()
        cookieManager.acceptCookie()
        cookieManager.setAcceptThirdPartyCookies(session, true)
        val originUrl = "https://webapp.example"
        // The range matches the four entries above, so adding an entry means widening it.
        for (x in 0..3) {
            val tokenCookie: String? =token[x]
            // only the cookie name is logged, never its value
            Log.e("Cookie Loaded:",tokenCookie?.substringBefore('=').toString())
            cookieManager.setCookie(originUrl, tokenCookie) //save cookie
        }

        // Prints names only: a stored "a=1; b=2" logs as "a, b".
        Log.e("Stored Cookies:",cookieManager.getCookie(originUrl)?.split("; ")?.joinToString { it.substringBefore('=') }.toString())
    }
}
