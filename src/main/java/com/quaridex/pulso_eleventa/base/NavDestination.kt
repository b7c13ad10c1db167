/*
 * Adds shared navigation rules to Turbo fragments. Modal destinations get slide animations. Only
 * https locations on the app's own host are loaded inside the app. Any other location opens in a
 * Custom Tab tinted with the surface colour, and the in-app visit is cancelled.
 */
package com.quaridex.pulso_eleventa.base

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.navigation.NavOptions
import androidx.navigation.navOptions
import com.quaridex.pulso_eleventa.R
import dev.hotwire.turbo.config.getContext
import dev.hotwire.turbo.nav.TurboNavDestination
import dev.hotwire.turbo.nav.TurboNavPresentationContext
import java.util.HashMap
import android.net.Uri

interface NavDestination : TurboNavDestination {
    override fun getNavigationOptions(newLocation: String,
                                      newPathProperties: HashMap<String, String>): NavOptions? {
        // The presentation context is read from the path properties. MODAL gets the slide
        // animations, and every other context falls back to Turbo's default options.
        return when (newPathProperties.getContext()) {
            TurboNavPresentationContext.MODAL -> slideAnimation()
            else -> super.getNavigationOptions(newLocation, newPathProperties)
        }
    }

    /**
     * Locations outside the app's own host are opened in a custom tab instead.
     */
    override fun shouldNavigateTo(newLocation: String): Boolean {
        return when {
            isNavigable(newLocation) -> true
            else -> {
                // The tab is launched before returning false, so Turbo drops the visit. For
                // example, a plain http link to the same host still leaves the app, because the
                // scheme must be https.
                launchCustomTab(newLocation)
                false
            }
        }
    }

    private fun isNavigable(location: String): Boolean {
        val uri = Uri.parse(location)
        // Scheme and host are compared ignoring case. A relative location has a null scheme and
        // host, so equals returns false and the location goes to a custom tab.
        return uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals("webapp.example", ignoreCase = true)
    }

    private fun launchCustomTab(location: String) {
        // If the fragment has no context, for example after it is detached, nothing is launched.
        fragment.context?.let {
            val toolbarColor = it.getColor(R.color.color_surface)

            val colorSchemeParams = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(toolbarColor)
                .setNavigationBarColor(toolbarColor)
                .build()

            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                .setUrlBarHidingEnabled(false)
                .setDefaultColorSchemeParams(colorSchemeParams)
                .build()
                .launchUrl(it, Uri.parse(location))
        }
    }

    private fun slideAnimation(): NavOptions {
        // Four animations are set so that both pushing and popping a modal slide.
        return navOptions {
            anim {
                enter = R.anim.nav_slide_enter
                exit = R.anim.nav_slide_exit
                popEnter = R.anim.nav_slide_pop_enter
                popExit = R.anim.nav_slide_pop_exit
            }
        }
    }
}
