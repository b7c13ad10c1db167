/*
 * Hosts the settings screen: it inflates its layout, makes the layout's toolbar the action bar
 * with an up arrow and no title, and finishes the activity when that arrow is tapped. Fragments it
 * hosts can call openModal to show a URL in a WebviewModalFragment dialog.
 */
package com.quaridex.pulso_eleventa

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quaridex.pulso_eleventa.fragments.WebviewModalFragment
import com.google.android.material.appbar.MaterialToolbar

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar2))
        supportActionBar?.apply{
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        // The navigation icon's click is handled here, so tapping the up arrow simply closes this
        // screen.
        findViewById<MaterialToolbar>(R.id.toolbar2).setNavigationOnClickListener {
            finish()
        }
    }

    fun openModal(url: String) {
        val fragment = WebviewModalFragment()
        fragment.arguments = Bundle().apply {
            // The URL goes in the fragment's arguments under the "WebviewURL" key.
            putString("WebviewURL", url)
        }
        fragment.show(supportFragmentManager, "TAG")
    }
}
