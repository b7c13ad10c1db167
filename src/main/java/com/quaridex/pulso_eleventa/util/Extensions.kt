/*
 * Small extension helpers: a map lookup, a toolbar close icon, WebView dark theming that follows
 * the app's night mode, and a pair of AES/CBC string transforms. encrypt produces Base64 text and
 * decrypt reverses it, building the key and IV the same way, so text decrypts only with the key
 * and nonce used to encrypt it.
 */
package com.quaridex.pulso_eleventa.util

import android.content.Context
import android.content.res.Configuration
import android.util.Base64
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.quaridex.pulso_eleventa.R
import java.util.HashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Returns null when the map has no "description" entry.
 */
val HashMap<String, String>.description: String?
    get() = this["description"]

fun Toolbar.displayBackButtonAsCloseIcon() {
    navigationIcon = ContextCompat.getDrawable(context, R.drawable.ic_close)
}

/**
 * Sets the darkening strategy before the force-dark mode; each step runs only if the installed
 * WebView supports that feature. Dark is forced on in night mode; otherwise FORCE_DARK_AUTO is
 * used.
 */
fun WebView.initDayNightTheme() {
    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
        WebSettingsCompat.setForceDarkStrategy(this.settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY)
    }
    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
        if(this.context.isNightModeEnabled()) {
            WebSettingsCompat.setForceDark(this.settings, WebSettingsCompat.FORCE_DARK_ON )
        } else {
            WebSettingsCompat.setForceDark(this.settings, WebSettingsCompat.FORCE_DARK_AUTO)
        }
    }
}

/**
 * Masks uiMode to its night bits so that other mode bits don't change the result.
 */
private fun Context.isNightModeEnabled(): Boolean {
    return (this.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

fun String.encrypt(key: String, nonce: String): String {
    // The key's UTF-8 bytes become the AES key unchanged, so Cipher.init rejects keys that are not
    // 16, 24 or 32 bytes long. A nonce longer than 16 characters fails while the IV is being
    // filled.
    val keyBytes = key.toByteArray(Charsets.UTF_8)
    val secretKey = SecretKeySpec(keyBytes, "AES")
    // Each nonce character becomes one IV byte; the rest of the 16 bytes stay zero
    val ivParam = IvParameterSpec(ByteArray(16).apply { nonce.forEachIndexed { index, c -> set(index, c.toByte()) } })
    val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParam)
    val encryptedBytes = cipher.doFinal(this.toByteArray(Charsets.UTF_8))
    // Base64.DEFAULT wraps long output with line breaks, and decrypt's Base64.decode accepts them.
    return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
}

/**
 * If the key or nonce does not match, doFinal will usually throw because the padding is invalid.
 */
fun String.decrypt(key: String, nonce: String): String {
    val keyBytes = key.toByteArray(Charsets.UTF_8)
    val secretKey = SecretKeySpec(keyBytes, "AES")
    // Each nonce character becomes one IV byte; the rest of the 16 bytes stay zero
    val ivParam = IvParameterSpec(ByteArray(16).apply { nonce.forEachIndexed { index, c -> set(index, c.toByte()) } })
    val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParam)
    val decodedBytes = Base64.decode(this, Base64.DEFAULT)
    val decryptedBytes = cipher.doFinal(decodedBytes)
    return String(decryptedBytes, Charsets.UTF_8)
}
