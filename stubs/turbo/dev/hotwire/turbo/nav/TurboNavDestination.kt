// Stand-in for the unserved dev.hotwire.turbo library: the members this app calls, written from its calls.
package dev.hotwire.turbo.nav

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions

/** The fragment uri under which a destination joins its nav host's graph. */
@Target(AnnotationTarget.CLASS)
annotation class TurboNavGraphDestination(val uri: String)

enum class TurboNavPresentationContext { DEFAULT, MODAL }

/** A screen of a nav host; the host asks the current one how to go on to a new location. */
interface TurboNavDestination {
    val fragment: Fragment
        get() = this as Fragment

    /** The location that this destination shows, given by its nav host. */
    val location: String
        get() = fragment.requireArguments().getString("location").orEmpty()

    /** The first toolbar of the destination's view. */
    fun toolbarForNavigation(): Toolbar? = fragment.view?.findToolbar()

    fun shouldNavigateTo(newLocation: String): Boolean = true

    fun getNavigationOptions(newLocation: String, newPathProperties: HashMap<String, String>): NavOptions? = null
}

private fun View.findToolbar(): Toolbar? =
    this as? Toolbar ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findToolbar() }
