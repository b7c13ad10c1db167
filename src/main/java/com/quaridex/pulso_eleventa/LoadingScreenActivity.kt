/*
 * Decides at start-up whether the stored session can still be used. onCreate asks
 * RefreshTokenHelper to refresh from the SHARED_PREF preferences on an IO coroutine and passes the
 * returned status to handleStatusCode as text. Only the text "200" leads on to MainActivity. Any
 * other result, or an exception, goes through goToLogin, which wipes the session and opens
 * LoginActivity. Both routes end with finishAffinity, so this screen does not stay in the task.
 */
package com.quaridex.pulso_eleventa

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import com.quaridex.pulso_eleventa.helpers.RefreshTokenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class LoadingScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loading_screen_activity)

        val sharedref: SharedPreferences? = getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)
        if (sharedref != null) {
            val refreshTokenHelper = RefreshTokenHelper()
            // The work runs on Dispatchers.IO, so every UI step after it goes through
            // runOnUiThread.
            GlobalScope.async (Dispatchers.IO){
                // A refresh that throws (no network, a stored token that isn't a JWT) rethrows at
                // await() and signs out like any other failed result.
                try{
                    val result = async {
                        refreshTokenHelper.refreshToken(sharedref)
                    }
                    // Only report whether a token is stored, never its value
                    Log.e("Created Access Token Cookie", (!sharedref.getString("ACCESS TOKEN", "").isNullOrEmpty()).toString())
                    val statusCode = result.await()
                    // The status is compared as text, so a 200 arrives as "200", and anything
                    // else, such as 401, signs out.
                    this@LoadingScreenActivity.handleStatusCode(statusCode.toString())
                } catch (e:Exception){
                    Log.e("Exception on refresh token", e.toString())
                    runOnUiThread { goToLogin() }
                }
            }
        }
    }

    fun handleStatusCode(status: String){
        runOnUiThread {
            if(status == "200"){
                val handler = Handler(Looper.getMainLooper())
                // Keeps the loading screen showing for 1000 ms on the main looper before
                // MainActivity opens.
                handler.postDelayed({
                    Log.e("Returning to Main Activity:", "Success")
                    startActivity(Intent(this, MainActivity::class.java))
                    // finishAffinity closes this activity and any below it in the task, so Back
                    // from MainActivity does not return here.
                    finishAffinity()
                }, 1000)
            } else{
                goToLogin()
            }
        }
    }

    fun goToLogin() {
        val sharedref: SharedPreferences? = getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)

        val editor: SharedPreferences.Editor? = sharedref?.edit()
        val nModePref = sharedref?.getString("NIGHTMODE", "")
        // When a key is missing, its default is written back: an empty night mode, REVIEW DONE
        // true and firstOpen 0. Because firstOpen is then present, LoginActivity's contains check
        // leaves it alone.
        val reviewDonePref = sharedref?.getBoolean("REVIEW DONE", true)
        val firstOpenPref = sharedref?.getLong("firstOpen", 0)
        // clear() and the puts share one editor, so apply() removes every other key, tokens and
        // REMEMBERED included, and keeps these three values.
        editor?.clear()
        editor?.putString("NIGHTMODE", nModePref)
        editor?.putBoolean("REVIEW DONE", reviewDonePref!!)
        editor?.putLong("firstOpen", firstOpenPref!!)
        editor?.apply()

        val cookieManager = CookieManager.getInstance()
        // Null means no callback is wanted when the removal finishes.
        cookieManager.removeAllCookies(null)
        startActivity(Intent(this, LoginActivity::class.java))
        finishAffinity()
    }
}
