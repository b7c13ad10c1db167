/*
 * Robolectric tests drive SettingsActivity and its SettingsFragment after settings() seeds the
 * signed-in tokens that the screen reads when it is created. The account row shows the email claim
 * read from the stored ID token, and the version row opens a web modal. The rate row toasts when
 * no activity can handle its intent, and log out opens LoginActivity while keeping only the theme,
 * review and first-open keys. Choosing a theme writes NIGHTMODE and sets the global night mode,
 * which LoginActivity applies again on its next start.
 */
package com.quaridex.pulso_eleventa

import android.widget.ImageButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.google.android.material.appbar.MaterialToolbar
import com.quaridex.pulso_eleventa.fragments.SettingsFragment
import com.quaridex.pulso_eleventa.fragments.WebviewModalFragment
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Builds a three-part dotted token whose middle segment is the claims JSON in unpadded
     * URL-safe Base64, which is the segment the app reads claims from; the other two segments are
     * fixed text.
     */
    private fun jwt(claims: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".firma"

    /** Settings are reached signed in, with the ID and access tokens stored. */
    private fun settings(): Pair<SettingsActivity, SettingsFragment> {
        // commit() writes synchronously, so both tokens are stored before the activity below is
        // created and reads them.
        prefs().edit().putString("ID TOKEN", jwt("{\"email\":\"ana@tienda.example\"}"))
            .putString("ATOKEN", jwt("{\"client_id\":\"c1\"}")).commit()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.settings_fragment) as SettingsFragment
    }

    @Test fun `settings show the account and version, rate and log out`() {
        // Seeds keys that log out must keep next to REMEMBERED, which it must drop; the final
        // assertion compares the exact map that remains.
        prefs().edit().putString("NIGHTMODE", "light").putBoolean("REVIEW DONE", true).putLong("firstOpen", 7).putBoolean("REMEMBERED", true).commit()
        val (activity, fragment) = settings()
        assertEquals("ana@tienda.example", fragment.findPreference<Preference>("EMAIL")!!.title)
        val version = fragment.findPreference<Preference>("VERSION")!!
        assertEquals("1.0", version.summary)
        version.performClick()
        // Idling the main looper runs the pending fragment transaction so the modal can be found
        // by its tag.
        shadowOf(activity.mainLooper).idle()
        assertEquals("https://site.example/app/nuevo?so=android",
            (activity.supportFragmentManager.findFragmentByTag("TAG") as WebviewModalFragment).requireArguments().getString("WebviewURL"))

        // With checkActivities(true), Robolectric throws when no activity resolves a started
        // intent, which sends the rate click down its no-store toast path; it is switched off
        // again right after so later steps are unaffected.
        shadowOf(app).checkActivities(true)
        fragment.findPreference<Preference>("RATE")!!.performClick()
        assertEquals(app.getString(R.string.noStore), ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        fragment.findPreference<Preference>(app.getString(R.string.logoutBtn))!!.performClick()
        assertEquals(LoginActivity::class.java.name, activity.nextStarted())
        // Exact equality shows every other key, including both tokens and REMEMBERED, is removed;
        // firstOpen has to match as the Long 7L.
        assertEquals(mapOf("NIGHTMODE" to "light", "REVIEW DONE" to true, "firstOpen" to 7L), prefs().all)
    }

    @Test fun `settings open with no stored tokens and the toolbar's back finishes them`() {
        // No tokens are seeded here, so creating the screen must cope with an empty account.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The toolbar's navigation button is its only ImageButton child, so clicking it stands for
        // the back arrow.
        activity.findViewById<MaterialToolbar>(R.id.toolbar2).children.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun `theme choice is stored, applied, and applied again on the next start`() {
        val (_, fragment) = settings()
        // callChangeListener runs the preference's listener as a user choice would; true means the
        // choice was accepted.
        assertTrue(fragment.findPreference<ListPreference>("DARKMODE")!!.callChangeListener(app.getString(R.string.pf_dark_on)))
        assertEquals("dark", prefs().getString("NIGHTMODE", ""))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Resetting the global mode means the next assertion can only pass if LoginActivity sets
        // it again from the stored "dark".
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
