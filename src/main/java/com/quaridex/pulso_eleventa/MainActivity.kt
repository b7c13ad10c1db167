package com.quaridex.pulso_eleventa

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quaridex.pulso_eleventa.fragments.WebviewModalFragment
import com.quaridex.pulso_eleventa.util.NEW_FEATURES_URL

/**
 * Signed-in screen: its layout holds MainSessionNavHostFragment, the main web session.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * Shows the what's-new page in a WebviewModalFragment bottom sheet, under the "WebviewURL" key.
     */
    fun openModal() {
        val fragment = WebviewModalFragment()
        fragment.arguments = Bundle().apply {
            putString("WebviewURL", NEW_FEATURES_URL)
        }
        fragment.show(supportFragmentManager, "TAG")
    }
}
