/*
 * Home variant of WebFragment that inflates its own layout with a toolbar menu. The menu either
 * asks MainActivity to open its feedback modal or starts SettingsActivity. It turns off page-title
 * observation, so the toolbar keeps its own title. It repeats the parent's error view, mapping 503
 * and 404 to their own texts and everything else to the 500 texts. A 401 still goes through the
 * inherited onVisitErrorReceived, which sends the user back to the loading screen.
 */
package com.quaridex.pulso_eleventa.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quaridex.pulso_eleventa.MainActivity
import com.quaridex.pulso_eleventa.R
import com.quaridex.pulso_eleventa.SettingsActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import dev.hotwire.turbo.nav.TurboNavGraphDestination

@TurboNavGraphDestination(uri = "turbo://fragment/web/home")
class WebHomeFragment : WebFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // fragment_web_home must contain a MaterialToolbar with id toolbar, because onViewCreated
        // uses it without a null check.
        return inflater.inflate(R.layout.fragment_web_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialToolbar>(R.id.toolbar).apply {
            // Returning true marks the click as handled; unknown item ids return false so the menu
            // can fall back to other handling.
            setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    // The cast assumes the fragment is hosted by MainActivity; any other host
                    // throws ClassCastException when feedback is tapped.
                    R.id.feedback -> {
                        (activity as MainActivity).openModal()
                        true
                    }
                    R.id.settings -> {
                        val intent = Intent(activity, SettingsActivity::class.java)
                        startActivity(intent);
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * False keeps the page's title from replacing the home toolbar's title.
     */
    override fun shouldObserveTitleChanges(): Boolean {
        return false
    }

    /**
     * Same status-code mapping as WebFragment.createErrorView, so text or layout changes have to
     * be made in both places.
     */
    override fun createErrorView(statusCode: Int): View {
        Log.e("ERROR STATUS CODE: ", statusCode.toString())
        val dialogView: View = layoutInflater.inflate(R.layout.error_web_home, null)

        val title: String
        val message: String

        val errorTitle = dialogView.findViewById<TextView>(R.id.errorTitle)
        val errorMessage = dialogView.findViewById<TextView>(R.id.errorMessage)

        if (statusCode == 503) {
            title = resources.getString(R.string.error503Title)
            message = resources.getString(R.string.error503)
            errorTitle?.text = title
            errorMessage?.text = "$message ($statusCode)."
        } else if (statusCode == 404) {
            title = resources.getString(R.string.error404Title)
            message = resources.getString(R.string.error404)
            errorTitle?.text = title
            errorMessage?.text = "$message ($statusCode)."
        } else {
            title = resources.getString(R.string.error500Title)
            message = resources.getString(R.string.error500)
            errorTitle?.text = title
            errorMessage?.text = "$message ($statusCode)."
        }

        dialogView.findViewById<MaterialButton>(R.id.retryBtn).setOnClickListener {
            // Reloads the session's shared WebView, the same one the parent's retry uses.
            session.webView.reload()
        }

        return dialogView
    }

}
