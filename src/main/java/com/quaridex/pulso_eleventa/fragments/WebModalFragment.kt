/*
 * Turbo destination for modal web screens that shows the navigation toolbar's back button as a
 * close icon, set before the inherited Turbo view setup runs.
 */
package com.quaridex.pulso_eleventa.fragments

import android.os.Bundle
import android.view.View
import com.quaridex.pulso_eleventa.util.displayBackButtonAsCloseIcon
import dev.hotwire.turbo.nav.TurboNavGraphDestination

@TurboNavGraphDestination(uri = "turbo://fragment/web/modal")
class WebModalFragment() : WebFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initToolbar()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initToolbar() {
        // If there is no navigation toolbar, the safe call leaves the toolbar unchanged.
        toolbarForNavigation()?.displayBackButtonAsCloseIcon()
    }
}
