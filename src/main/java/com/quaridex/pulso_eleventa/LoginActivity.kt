/*
 * Signs a user in against the server's /auth/login endpoint and keeps the session in the
 * "SHARED_PREF" preferences. onCreate reads stored flags, records the first launch time, goes
 * straight to MainActivity when REMEMBERED is set, and wires buttons for password login, two help
 * pages shown in WebviewModalFragment, and QR sign-in. postLogin sends credentials from the form
 * or from QRAuthActivity's extras. Its OkHttp callback runs off the UI thread, saves cookies and
 * tokens on a 200, and passes every status except 404 to handleStatusCode, which shows a toast on
 * the UI thread and, for 200, opens MainActivity.
 */
package com.quaridex.pulso_eleventa

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quaridex.pulso_eleventa.fragments.SettingsFragment
import com.quaridex.pulso_eleventa.fragments.WebviewModalFragment
import com.quaridex.pulso_eleventa.objects.Tokens
import com.quaridex.pulso_eleventa.util.ELEVENTA_URL
import com.google.gson.Gson
import java.io.IOException
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * Mirrors the stored REMEMBERED flag; it is read once in onCreate and not changed anywhere
     * else in this class.
     */
    var isRemembered: Boolean = false
    /**
     * Assigned in onCreate before any listener is registered, so the login callback always finds
     * it set.
     */
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored theme choice applies before any screen is drawn.
        SettingsFragment.applyNightMode(getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE).getString("NIGHTMODE", null))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_screen)

        sharedPreferences = getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)
        isRemembered = sharedPreferences.getBoolean("REMEMBERED", false)

        // Runs only on the very first launch: once firstOpen exists, this block is skipped, so the
        // launch time in milliseconds and REVIEW DONE = false are written a single time.
        if(!sharedPreferences.contains("firstOpen")){
            Log.e("ENTER FIRST OPEN", "FIRST TIME")
            val editor = sharedPreferences.edit()
            editor.putLong("firstOpen", getDate() )
            editor.putBoolean("REVIEW DONE", false)
            editor.apply()
        }

        val btnLogin = findViewById<RelativeLayout>(R.id.login_button)
        val etUsr = findViewById<EditText>(R.id.et_login_email)
        val etPass = findViewById<EditText>(R.id.et_login_password)
        val btnForgotPassword = findViewById<TextView>(R.id.tv_forgot_password)
        val btnMoreInfo = findViewById<TextView>(R.id.tv_moreInfo)
        val btnQRAuth = findViewById<RelativeLayout>(R.id.qrButton)

        // REMEMBERED becomes true only after a 200 login, so later launches skip this screen and
        // finish it.
        if(isRemembered){
            val intent = Intent(this, MainActivity :: class.java)
            startActivity(intent)
            finish()
        }

        btnLogin.setOnClickListener {
            val user = etUsr.text.toString()
            val pass = etPass.text.toString()
            // Typed values are trimmed, so "  ana " is sent as "ana"; the QR path at the end of
            // onCreate sends its values untrimmed.
            postLogin(user.trim(), pass.trim())
        }

        btnForgotPassword.setOnClickListener {
            val URL = ELEVENTA_URL + "/auth/forgot_password"
            openModal(URL)
        }

        btnMoreInfo.setOnClickListener {
            val URL = ELEVENTA_URL + "/ayuda/cuenta"
            openModal(URL)
        }

        // Finishing here means Back from QRAuthActivity does not return to this screen.
        btnQRAuth.setOnClickListener {
            val intent = Intent(this, QRAuthActivity :: class.java)
            startActivity(intent)
            finish()
        }

        // QRAuthActivity hands over the user and password that it decrypted from a QR code.
        intent.getStringExtra("user")?.let { user ->
            postLogin(user, intent.getStringExtra("pass").orEmpty())
        }
    }

    /**
     * The page address goes to WebviewModalFragment as the "WebviewURL" argument, set before
     * show() so the fragment has it when it is created.
     */
    private fun openModal(URL: String) {
        val modalSheet = WebviewModalFragment()
        val args = Bundle()
        args.putString("WebviewURL", URL)
        modalSheet.setArguments(args)
        modalSheet.show(supportFragmentManager, "TAG")
    }


    /**
     * A new OkHttpClient is built on each call, and the request runs asynchronously, so this
     * method returns at once and all results arrive in the callback on a background thread.
     */
    private fun postLogin (user: String, password: String) {
        //Se define un tipo de variable para las peticiones
        val MEDIA_TYPE = "application/json".toMediaTypeOrNull()
        val URL = ELEVENTA_URL + "/auth/login"

        val client = OkHttpClient()

        val postdata = JSONObject()
        try {
            postdata.put("user", user)
            postdata.put("password", password)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val body = postdata.toString().toRequestBody(MEDIA_TYPE)
        val request = Request.Builder()
            .url(URL)
            .post(body)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()

        // A network failure only logs a warning and shows no toast, so the screen stays as it was.
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("failure Response", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code
                when (statusCode) {
                    200 -> {
                        // Cookies are stored by position, so the order of the server's Set-Cookie
                        // headers decides which value lands under which key, for example the
                        // fourth header becomes ACCESS TOKEN.
                        val cookies = response.headers.values("Set-Cookie")
                        val editor = sharedPreferences.edit()
                        editor.putString("USERNAME", cookies[0])
                        editor.putString("COMMERCE NAME", cookies[1])
                        editor.putString("COGNITO", cookies[2])
                        editor.putString("ACCESS TOKEN", cookies[3])
                        editor.putString("COOKIE REFRESH", cookies[4])
                        editor.putBoolean("REMEMBERED", true)
                        Log.e("LOGIN SUCCESS", "Login Succesful")
                        // The body can be read only once, and here it is read in full to fill
                        // Tokens through Gson, whose id_token, access_token and refresh_token
                        // fields are saved beside the cookies.
                        val json = response.body?.string()
                        val account = Gson().fromJson(json, Tokens::class.java)
                        editor.putString("ID TOKEN", account.id_token)
                        editor.putString("ATOKEN", account.access_token)
                        editor.putString("REFRESH TOKEN", account.refresh_token)
                        // Nothing in this branch, including REMEMBERED, is saved until this single
                        // apply(), which comes before the move to MainActivity is queued on the UI
                        // thread, so MainActivity finds the session stored.
                        editor.apply()
                        handleStatusCode(statusCode)
                    }
                    401 -> {
                        handleStatusCode(statusCode)
                        Log.e("UNAUTHORIZED", "Usename or password incorrect")
                    }
                    404 -> {
                        Log.e("NOT FOUND", "Username not found")
                    }
                    500 -> {
                        handleStatusCode(statusCode)
                        Log.e("SERVER ERROR", "Internal server error")
                    }
                    else -> {
                        handleStatusCode(statusCode)
                    }
                }
                // A 200 has already read and closed its body; this closes every other response.
                response.close()
            }
        })
    }

    /**
     * Toasts and activity changes must happen on the UI thread, so everything here is posted with
     * runOnUiThread. A 200 starts MainActivity and finishes this screen, so Back does not return
     * to login.
     */
    private fun handleStatusCode(status: Int){
        runOnUiThread{
            when(status){
                200 ->{
                    Toast.makeText(this, R.string.auth200, Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                401 -> Toast.makeText(this, R.string.auth401, Toast.LENGTH_SHORT).show()

                500 -> Toast.makeText(this, R.string.auth500, Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(this, R.string.unknownError, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Milliseconds since the epoch, the same value System.currentTimeMillis() would give.
     */
    private fun getDate(): Long {
        return Date().time
    }
}
