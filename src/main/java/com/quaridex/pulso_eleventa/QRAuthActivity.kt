package com.quaridex.pulso_eleventa

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.quaridex.pulso_eleventa.objects.QRData
import com.quaridex.pulso_eleventa.util.QR_KEY
import com.quaridex.pulso_eleventa.util.decrypt

/**
 * Sign-in by QR code: shows the QR help page (QRScannerNavHostFragment) and scans a code whose
 * text is a QRData JSON. Its user and pass are decrypted and handed to LoginActivity, which signs
 * in with them.
 */
class QRAuthActivity : AppCompatActivity() {
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        signIn(result.contents)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_auth)
        scanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE))
    }

    /**
     * A cancelled scan (null) or text that is not a QRData that decrypts toasts unknownError and
     * returns to LoginActivity without credentials.
     */
    private fun signIn(contents: String?) {
        val intent = Intent(this, LoginActivity::class.java)
        try {
            val qrData = Gson().fromJson(contents, QRData::class.java)
            val user = qrData.user.decrypt(QR_KEY, qrData.iv)
            val pass = qrData.pass.decrypt(QR_KEY, qrData.iv)
            intent.putExtra("user", user).putExtra("pass", pass)
        } catch (e: Exception) {
            Log.e("QR AUTH", e.toString())
            Toast.makeText(this, R.string.unknownError, Toast.LENGTH_SHORT).show()
        }
        startActivity(intent)
        finish()
    }
}
