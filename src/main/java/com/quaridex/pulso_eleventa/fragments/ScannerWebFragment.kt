/*
 * Web fragment for the scanner route. It supplies its own layout, which contains a MaterialToolbar
 * used for navigation, and stops the toolbar title from following the web page's title.
 */
package com.quaridex.pulso_eleventa.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.quaridex.pulso_eleventa.R
import com.google.android.material.appbar.MaterialToolbar
import dev.hotwire.turbo.nav.TurboNavGraphDestination

@TurboNavGraphDestination(uri = "turbo://fragment/web/scanner")
class ScannerWebFragment : WebFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_web_scanner, container, false)
    }

    /**
     * Uses the toolbar from this fragment's own layout for navigation.
     */
    override fun toolbarForNavigation(): Toolbar? = view?.findViewById<MaterialToolbar>(R.id.toolbar)

    /**
     * Don't observe page title changes.
     */
    override fun shouldObserveTitleChanges(): Boolean = false
}
