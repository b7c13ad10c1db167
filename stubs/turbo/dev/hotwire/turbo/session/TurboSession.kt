// Stand-in for the unserved dev.hotwire.turbo library: the members this app calls, written from its calls.
package dev.hotwire.turbo.session

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.appbar.MaterialToolbar
import dev.hotwire.turbo.config.TurboPathConfiguration
import dev.hotwire.turbo.fragments.TurboWebFragmentCallback
import dev.hotwire.turbo.nav.TurboNavDestination
import dev.hotwire.turbo.nav.TurboNavGraphDestination
import kotlin.reflect.KClass

/**
 * A nav host whose graph holds the registered fragments, each under its
 * @TurboNavGraphDestination uri, and whose session WebView starts at startLocation.
 */
abstract class TurboSessionNavHostFragment : NavHostFragment() {
    abstract val sessionName: String
    abstract val startLocation: String
    abstract val registeredActivities: List<KClass<out AppCompatActivity>>
    abstract val registeredFragments: List<KClass<out Fragment>>
    abstract val pathConfigurationLocation: TurboPathConfiguration.Location

    lateinit var session: TurboSession
        private set
    lateinit var pathConfiguration: TurboPathConfiguration
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pathConfiguration = TurboPathConfiguration(requireContext(), pathConfigurationLocation)
        session = TurboSession(sessionName, this, WebView(requireContext()))
        onSessionCreated()
        val navigators = navController.navigatorProvider
        val graph = NavGraph(navigators.getNavigator(NavGraphNavigator::class.java))
        registeredFragments.forEachIndexed { index, fragment ->
            val destination = if (DialogFragment::class.java.isAssignableFrom(fragment.java))
                DialogFragmentNavigator.Destination(navigators.getNavigator(DialogFragmentNavigator::class.java)).setClassName(fragment.java.name)
            else FragmentNavigator.Destination(navigators.getNavigator(FragmentNavigator::class.java)).setClassName(fragment.java.name)
            destination.id = index + 1
            graph.addDestination(destination)
        }
        graph.startDestination = destinationId(pathConfiguration.properties(startLocation))
        navController.setGraph(graph, bundleOf("location" to startLocation))
    }

    open fun onSessionCreated() {}

    /** The newest destination on this host: the one that the WebView shows. */
    val currentDestination: TurboNavDestination?
        get() = childFragmentManager.fragments.lastOrNull { it is TurboNavDestination } as TurboNavDestination?

    /** Routes a location from the WebView to the destination that the path configuration gives it. */
    fun route(location: String) {
        val current = currentDestination ?: return
        if (!current.shouldNavigateTo(location)) return
        val properties = pathConfiguration.properties(location)
        navController.navigate(destinationId(properties), bundleOf("location" to location), current.getNavigationOptions(location, properties))
    }

    private fun destinationId(properties: HashMap<String, String>): Int {
        val uri = properties["uri"]
        // A uri that no registered fragment has goes to the first registered fragment.
        val index = registeredFragments.indexOfFirst { it.java.getAnnotation(TurboNavGraphDestination::class.java)?.uri == uri }
        return index.coerceAtLeast(0) + 1
    }
}

/** The WebView of a nav host, with the clients that hand its links, errors and titles to the host. */
class TurboSession(val sessionName: String, private val host: TurboSessionNavHostFragment, val webView: WebView) {
    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                host.route(request.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // A new visit clears the error view shown over the WebView.
                (view.parent as? ViewGroup)?.run { removeViews(1, childCount - 1) }
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.isForMainFrame) {
                    (host.currentDestination as? TurboWebFragmentCallback)?.onVisitErrorReceived(request.url.toString(), errorResponse.statusCode)
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                val destination = host.currentDestination
                if ((destination as? TurboWebFragmentCallback)?.shouldObserveTitleChanges() == true) {
                    destination.toolbarForNavigation()?.title = title
                }
            }
        }
    }

    /** Moves the WebView into the "turbo_view" place of a destination's view and loads the location. */
    fun show(view: View, location: String) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        view.findViewWithTag<ViewGroup>(WEB_PLACE).addView(webView)
        webView.loadUrl(location)
    }

    fun showError(view: View?, errorView: View) {
        view?.findViewWithTag<ViewGroup>(WEB_PLACE)?.addView(errorView)
    }

    companion object {
        private const val WEB_PLACE = "turbo_view"

        /** The default view of a web destination: a toolbar above the WebView's place. */
        fun webScreen(context: Context): View = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(MaterialToolbar(context))
            addView(FrameLayout(context).apply { tag = WEB_PLACE }, LinearLayout.LayoutParams(-1, -1))
        }
    }
}
