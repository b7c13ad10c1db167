/*
 * Bottom-sheet web dialog registered for the native modal route; its navigation toolbar shows a
 * close icon instead of a back arrow.
 */
package com.quaridex.pulso_eleventa.fragments

import android.os.Bundle
import android.view.View
import com.quaridex.pulso_eleventa.util.displayBackButtonAsCloseIcon
import dev.hotwire.turbo.fragments.TurboWebBottomSheetDialogFragment
import dev.hotwire.turbo.nav.TurboNavGraphDestination

@TurboNavGraphDestination(uri = "turbo://fragment/web/modal/native")
class NativeViewerFragment : TurboWebBottomSheetDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The toolbar is adjusted before super.onViewCreated, so the icon is already set when the
        // base class sets up its view.
        initToolbar()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Display a 'close' button instead of a 'back' button for this fragment.
     */
    private fun initToolbar() {
        toolbarForNavigation()?.displayBackButtonAsCloseIcon()
    }
}
