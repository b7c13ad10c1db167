/*
 * Builds the settings screen from R.xml.settings and ties its entries to the "SHARED_PREF" store.
 * On creation it reads the stored ID token to show the email claim and shows the app version. It
 * also attaches click handlers for the version, logout and rating entries, plus a change listener
 * for dark mode. Logout wipes the store except for the night mode, review flag and first-open
 * time, then restarts at the login screen. The night mode chosen here is saved as "dark", "light"
 * or "auto", the same strings the companion's applyNightMode reads back.
 */
package com.quaridex.pulso_eleventa.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.BuildCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.auth0.android.jwt.JWT
import com.quaridex.pulso_eleventa.LoginActivity
import com.quaridex.pulso_eleventa.R
import com.quaridex.pulso_eleventa.SettingsActivity

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings,rootKey)
        // This is read through activity?, so when the fragment has no activity every value derived
        // from it is null, and the email title is set to null.
        val sharedPref = activity?.getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)
        val emailPref: Preference? = findPreference("EMAIL")
        val idToken = sharedPref?.getString("ID TOKEN",null)
        val email = idToken?.let { decodeString(it, "email") }
        emailPref?.title = email



        // Get access token and decode it to get client_id
        val accessToken = sharedPref?.getString("ATOKEN",null)
        val clientId = accessToken?.let { decodeString(it, "client_id") }
        if (clientId != null) {
            Log.e("CLIENT ID",clientId)
        }


        val versionPref: Preference? = findPreference("VERSION")
        val packageManager = requireActivity().packageManager
        val info =  packageManager.getPackageInfo(requireActivity().packageName, 0)
        val version = info.versionName
        versionPref?.summary = version

        versionPref?.setOnPreferenceClickListener {
            (activity as SettingsActivity).openModal("https://site.example/app/nuevo?so=android")
            return@setOnPreferenceClickListener true
        }

        val logoutPref: Preference? = findPreference(getString(R.string.logoutBtn))
        logoutPref?.setOnPreferenceClickListener {
            // Save old nightMode and review states
            val oldEditor = activity?.getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)?.edit()
            // Missing values are written back with these defaults. An empty NIGHTMODE falls to
            // applyNightMode's follow-system branch, REVIEW DONE defaults to true and firstOpen to
            // 0.
            val oldNightMode = sharedPref?.getString("NIGHTMODE", "")
            val oldReviewDone = sharedPref?.getBoolean("REVIEW DONE", true)
            val oldFirstOpen = sharedPref?.getLong("firstOpen", 0)

            // Logout from application
            oldEditor?.clear()
            oldEditor?.putString("NIGHTMODE", oldNightMode)
            oldEditor?.putBoolean("REVIEW DONE", oldReviewDone!!)
            oldEditor?.putLong("firstOpen",oldFirstOpen!!)
            oldEditor?.apply()

            // Passing null means no callback, so cookie removal is not awaited before the login
            // screen starts.
            CookieManager.getInstance().removeAllCookies(null)

            // Start login activity
            val logoutIntent = Intent(activity, LoginActivity::class.java)
            startActivity(logoutIntent)
            // finishAffinity closes every activity of this task, so Back cannot return to screens
            // from before the logout.
            activity?.finishAffinity()
            return@setOnPreferenceClickListener true
        }
        findPreference<Preference>("DARKMODE")?.onPreferenceChangeListener = modeChangeListener
        val rateApp: Preference? = findPreference("RATE")
        rateApp?.setOnPreferenceClickListener {
            launchMarket()
            return@setOnPreferenceClickListener true
        }
    }

    private val modeChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
        // Get shared prefs
        val sharedPref = activity?.getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()

        // Any value other than the on and off strings is stored as "auto". Only the dark and light
        // branches recreate the activity, through updateTheme.
        if (newValue == getString(R.string.pf_dark_on)) {
            editor?.putString("NIGHTMODE", "dark")
            editor?.apply()
            updateTheme(AppCompatDelegate.MODE_NIGHT_YES)
        } else if (newValue == getString(R.string.pf_dark_off)) {
            editor?.putString("NIGHTMODE", "light")
            editor?.apply()
            updateTheme(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            editor?.putString("NIGHTMODE", "auto")
            editor?.apply()
            applyNightMode("auto")
        }

        // Returning true lets the preference keep the new value.
        true
    }

    companion object {
        /**
         * Applies a stored NIGHTMODE: "dark" and "light" force the mode; no value or "auto"
         * follows the system from Android 10, and battery saver before it.
         */
        fun applyNightMode(nightMode: String?) {
            AppCompatDelegate.setDefaultNightMode(when (nightMode) {
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                else -> if (BuildCompat.isAtLeastQ()) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                        else AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
            })
        }
    }

    private fun updateTheme(nightMode: Int): Boolean {
        AppCompatDelegate.setDefaultNightMode(nightMode)
        requireActivity().recreate()
        return true
    }


    private fun launchMarket() {
        // If the fragment is detached, packageName is null and the URI ends in id=null.
        val uri: Uri = Uri.parse("market://details?id=${activity?.packageName}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, getString(R.string.noStore), Toast.LENGTH_LONG).show()
        }
    }

    private fun decodeString(token: String, field: String): String? {
        // Returns the named claim as a string, or null when the payload lacks it. A token that is
        // not a well-formed JWT makes the constructor throw.
        return JWT(token).getClaim(field).asString()
    }
}
