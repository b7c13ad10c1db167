/*
 * Hosts a Turbo session named "main" that opens at the QR help page, registers WebFragment and
 * ScannerWebFragment, and reads the same path configuration asset as the other hosts. On session
 * creation it only prefixes the user agent and applies the day/night theme. It sets no cookies, so
 * pages see only what is already in the app-wide CookieManager.
 */
package com.quaridex.pulso_eleventa.navHostFragments

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quaridex.pulso_eleventa.fragments.ScannerWebFragment
import com.quaridex.pulso_eleventa.fragments.WebFragment
import com.quaridex.pulso_eleventa.util.initDayNightTheme
import dev.hotwire.turbo.config.TurboPathConfiguration
import dev.hotwire.turbo.session.TurboSessionNavHostFragment
import kotlin.reflect.KClass

class QRScannerNavHostFragment : TurboSessionNavHostFragment() {
    override val startLocation: String = "https://webapp.example/ayuda/qr"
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
    }
    /**
     * Uses the same prefix as the other hosts, "Turbo Native Android ", placed before the stock
     * agent.
     */
    private fun customUserAgent(webView: WebView) :String {

        return "Turbo Native Android ${webView.settings.userAgentString}"

    }
}
