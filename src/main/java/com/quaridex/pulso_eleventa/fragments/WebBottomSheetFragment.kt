/*
 * Bottom-sheet web dialog for the sheet modal route. It also takes on NavDestination's rules, so
 * off-host links open in a custom tab and modal pushes slide in. Its toolbar shows a close icon
 * and ignores page title changes.
 */
package com.quaridex.pulso_eleventa.fragments

import android.os.Bundle
import android.view.View
import com.quaridex.pulso_eleventa.base.NavDestination
import com.quaridex.pulso_eleventa.util.displayBackButtonAsCloseIcon
import dev.hotwire.turbo.fragments.TurboWebBottomSheetDialogFragment
import dev.hotwire.turbo.nav.TurboNavGraphDestination

@TurboNavGraphDestination(uri = "turbo://fragment/web/modal/sheet")
class WebBottomSheetFragment : TurboWebBottomSheetDialogFragment(), NavDestination {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The close icon is set before the base class's view setup, in the same order as the
        // native modal dialog.
        initToolbar()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Display a 'close' button instead of a 'back' button for this fragment.
     */
    private fun initToolbar() {
        toolbarForNavigation()?.displayBackButtonAsCloseIcon()
    }

    /**
     * Don't observe page title changes.
     */
    override fun shouldObserveTitleChanges(): Boolean = false
}
