// Stand-in for the unserved dev.hotwire.turbo library: the members this app calls, written from its calls.
package dev.hotwire.turbo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dev.hotwire.turbo.nav.TurboNavDestination
import dev.hotwire.turbo.session.TurboSession
import dev.hotwire.turbo.session.TurboSessionNavHostFragment
import androidx.fragment.app.Fragment

/** What the session asks of the web destination it shows. */
interface TurboWebFragmentCallback : TurboNavDestination {
    val session: TurboSession
        get() = (fragment.parentFragment as TurboSessionNavHostFragment).session

    fun shouldObserveTitleChanges(): Boolean = true

    fun onVisitErrorReceived(location: String, errorCode: Int) = session.showError(fragment.view, createErrorView(errorCode))

    fun createErrorView(statusCode: Int): View = TextView(fragment.requireContext()).apply { text = "$statusCode" }
}

/** Shows its location in the session's WebView, in a view with a toolbar unless a subclass inflates its own. */
open class TurboWebFragment : Fragment(), TurboWebFragmentCallback {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TurboSession.webScreen(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = session.show(view, location)
}

/** The same web destination, shown as a bottom sheet dialog. */
open class TurboWebBottomSheetDialogFragment : BottomSheetDialogFragment(), TurboWebFragmentCallback {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TurboSession.webScreen(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = session.show(view, location)
}
