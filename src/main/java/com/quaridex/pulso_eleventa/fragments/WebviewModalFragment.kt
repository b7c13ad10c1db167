/*
 * Shows a web page inside a bottom sheet dialog. The URL comes from the "WebviewURL" argument.
 * onCreateView inflates the layout, enables JavaScript on the WebView and loads the URL when both
 * are present. It then makes the toolbar's close item dismiss the sheet.
 */
package com.quaridex.pulso_eleventa.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import com.quaridex.pulso_eleventa.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class WebviewModalFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {

        //Resize the window for the keyboard and keep the keyboard hidden at first
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // A missing bundle or key gives null, which leaves the WebView blank.
        val url = arguments?.getString("WebviewURL")

        //inflating the layout of modal
        val view: View = inflater.inflate(R.layout.webview_modal, container, false)

        val webview = view.findViewById<WebView>(R.id.modalWebview)

        webview?.settings?.javaScriptEnabled = true

        //Loading url
        if (url != null && webview != null) {
            webview.loadUrl(url)
        }

        //Close dialog when close icon is clicked
        view.findViewById<MaterialToolbar>(R.id.close_toolbar)
            .setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.close -> {
                        dismiss()
                    }
                }
                // Returning true reports every menu click as handled, including items other than
                // close.
                true
            }

        return view
    }

}
