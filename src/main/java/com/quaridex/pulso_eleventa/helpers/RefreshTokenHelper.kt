/*
 * Exchanges a stored refresh token for a new access token through a blocking form POST, then saves
 * the result in the given SharedPreferences. refreshToken reads the client id from the "client_id"
 * claim of the token kept under "ATOKEN" and the refresh token from "REFRESH TOKEN". On a 200 it
 * parses the JSON into RefreshToken and stores both a cookie string and the raw token. Every path
 * returns the HTTP status code, so callers branch on that number. Because execute() blocks, the
 * call has to run off the main thread.
 */
package com.quaridex.pulso_eleventa.helpers

import android.content.SharedPreferences
import android.util.Log
import com.auth0.android.jwt.JWT
import com.quaridex.pulso_eleventa.objects.RefreshToken
import com.quaridex.pulso_eleventa.util.REFRESH_TOKEN_ENDPOINT
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class RefreshTokenHelper {

    /**
     * Network failures come out as an IOException thrown by execute(), not as a return code.
     */
    fun refreshToken(sharedPreferences: SharedPreferences): Int {
        // If nothing is stored under "ATOKEN", the let block is skipped and clientId stays null.
        val clientId= sharedPreferences.getString("ATOKEN",null)?.let { decodeString(it,"client_id") }
        val refreshToken= sharedPreferences.getString("REFRESH TOKEN","")

        val client = OkHttpClient()
        val body = FormBody.Builder()
            .add("grant_type","refresh_token")
            .add("client_id",clientId.toString())
            .add("refresh_token",refreshToken.toString())
            .build()
        val request = Request.Builder()
            .url(REFRESH_TOKEN_ENDPOINT)
            .post(body)
            .header("Accept","application/json")
            .header("Content-Type","application/x-www-form-urlencoded")
            .build()
        val response = client.newCall(request).execute()
        val editor = sharedPreferences.edit()
        Log.e("RESPONSE ANSWER",response.code.toString())
        // Only a 200 reads the body, which closes it; every other response is closed here.
        if (response.code != 200) response.close()
        // Apart from 200, each branch only logs and returns the same code, so the numbered cases
        // differ only in their log messages.
        when (response.code) {
            200 -> {
                val responseBody = response.body?.string()
                val responseObj = Gson().fromJson(responseBody,RefreshToken::class.java)
                // The raw token goes back under "ATOKEN", so the next refresh reads its client id
                // from the new token.
                editor.putString("ACCESS TOKEN", createCookie(responseObj.access_token))
                editor.putString("ATOKEN",responseObj.access_token)
                editor.apply()
                return response.code
            }
            404 -> {
                Log.e("NOT FOUND",response.code.toString())
                return response.code
            }
            500 -> {
                Log.e("SERVER ERROR","Internal server error")
                return response.code
            }
            400 -> {
                Log.e("REFRESH TOKEN EXPIRED","REFRESH TOKEN EXPIRED ")
                return response.code
            }
            401 ->{
                Log.e("UNAUTHORIZED","Usename or password incorrect")
                return response.code
            }
            else -> {
                Log.e("ERROR RESPONSE CODE",response.code.toString())
                return response.code
            }
        }
    }
    /**
     * Reads one claim from the token payload as a string, giving null when that claim is absent.
     */
    private fun decodeString(token: String, field: String): String? {
        return JWT(token).getClaim(field).asString()
    }
    private fun createCookie(accessToken: String?): String{
        // English day and month names in GMT keep the expires date in cookie syntax whatever the
        // device locale is.
        val formatter = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH)
        formatter.timeZone = TimeZone.getTimeZone("GMT")
        val expires = Date() // current date
        expires.time = expires.time + 180 * 60000 // adding 3 hours to current date
        // For a token abc this gives access_token=abc; path=/; expires=<now plus 10,800,000 ms>;
        // secure.
        return "access_token=$accessToken; path=/; expires=${formatter.format(expires)}; secure"
    }

}
