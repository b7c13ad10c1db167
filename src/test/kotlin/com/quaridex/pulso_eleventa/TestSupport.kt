package com.quaridex.pulso_eleventa

import android.app.Activity
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences = app.getSharedPreferences("SHARED_PREF", 0)

/** Runs the main looper until the condition holds: the app's network calls answer on other threads. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun Activity.nextStarted(): String? = shadowOf(this).nextStartedActivity?.component?.className

/** A main-frame request for the url, as the web engine hands it to a WebViewClient. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
