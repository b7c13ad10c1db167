/*
 * Hosts a Turbo session named "main" that opens at the screenshot page, with WebFragment and
 * ScannerWebFragment as destinations and routing read from json/configuration.json. When the
 * session is created it prefixes the user agent, applies the day/night theme, then seeds
 * CookieManager with the four stored preference values. Apart from its start location, it is set
 * up the same way as ScannerSessionNavHostFragment.
 */
package com.quaridex.pulso_eleventa.navHostFragments

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quaridex.pulso_eleventa.fragments.ScannerWebFragment
import com.quaridex.pulso_eleventa.fragments.WebFragment
import com.quaridex.pulso_eleventa.util.initDayNightTheme
import dev.hotwire.turbo.config.TurboPathConfiguration
import dev.hotwire.turbo.session.TurboSessionNavHostFragment
import kotlin.reflect.KClass

class UITestNavHostFragment : TurboSessionNavHostFragment() {
    override val startLocation: String = "https://webapp.example/screenshot"
    override val sessionName: String = "main"

    override val registeredActivities: List<KClass<out AppCompatActivity>>
        get() = listOf()

    override val registeredFragments: List<KClass<out Fragment>>
        get() = listOf(WebFragment::class, ScannerWebFragment::class)
    override val pathConfigurationLocation: TurboPathConfiguration.Location
        get() = TurboPathConfiguration.Location("json/configuration.json")

    override fun onSessionCreated() {
        super.onSessionCreated()
        session.webView.settings.userAgentString = customUserAgent(session.webView)
        session.webView.initDayNightTheme()
        loadCookies(session.webView)
    }

    private fun customUserAgent(webView: WebView) :String {

        return "Turbo Native Android ${webView.settings.userAgentString}"

    }
    /**
     * Values come from "SHARED_PREF". A missing key gives an empty string, and a missing activity
     * makes every entry null. Each value is set whole, so it has to be a complete name=value
     * cookie string.
     */
    private fun loadCookies(session: WebView){
        val pref = activity?.getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)
        val token = arrayOf(
            pref?.getString("ACCESS TOKEN",""),
            pref?.getString("USERNAME",""),
            pref?.getString("COMMERCE NAME",""),
            pref?.getString("COGNITO","")
        )
        val cookieManager = CookieManager.getInstance()
        cookieManager.acceptCookie()
        // Third-party cookies are allowed for this WebView only. The cookies below are stored
        // against the origin URL.
        cookieManager.setAcceptThirdPartyCookies(session, true)
        val originUrl = "https://webapp.example"
        // One pass per array entry; the range must grow if the array does.
        for (x in 0..3) {
            val tokenCookie: String? =token[x]

            cookieManager.setCookie(originUrl, tokenCookie) //save cookie
        }
    }
}
