/*
 * Handles failed web visits for Turbo screens. A 401 leaves the host activity for the loading
 * screen, and any other code goes to Turbo's default handling. createErrorView builds the error
 * page: it picks a title and message by status code, appends the actual code, and adds a retry
 * button that reloads the session's shared web view. Subclasses inherit the 401 path and may
 * replace the error view or the title behaviour.
 */
package com.quaridex.pulso_eleventa.fragments

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.navigation.NavOptions
import com.quaridex.pulso_eleventa.LoadingScreenActivity
import com.quaridex.pulso_eleventa.R
import com.quaridex.pulso_eleventa.base.NavDestination
import com.google.android.material.button.MaterialButton
import dev.hotwire.turbo.fragments.TurboWebFragment
import dev.hotwire.turbo.nav.TurboNavGraphDestination

//URI must be unique.
@TurboNavGraphDestination(uri = "turbo://fragment/web")
open class WebFragment : TurboWebFragment(), NavDestination {

    /**
     * Returning true lets the loaded page's title drive the toolbar title; WebHomeFragment turns
     * this off.
     */
    override fun shouldObserveTitleChanges(): Boolean {
        return true
    }

    override fun onVisitErrorReceived(location: String, errorCode: Int) {
        //A 401 sends the user back to the loading screen; any other error uses the default handling.
        when (errorCode) {
            401 -> {
                Log.e("Error code WebFragment:",errorCode.toString())
                // Starting the loading screen and then finishing the host keeps back navigation
                // from returning to the page that got the 401.
                startActivity(Intent(activity, LoadingScreenActivity::class.java))
                activity?.finish()
            }
            else -> super.onVisitErrorReceived(location, errorCode)
        }
    }

    /**
     * Only 503 and 404 have their own texts; every other code uses the 500 texts but still shows
     * its real number, so a 502 ends up as the error500 message followed by " (502).".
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
            // Retry reloads whatever the shared session WebView last held instead of starting a
            // new Turbo visit.
            session.webView.reload()
        }

        return dialogView
    }
}
