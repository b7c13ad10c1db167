package com.quaridex.pulso_eleventa

import androidx.appcompat.app.AppCompatActivity

/**
 * Its layout holds ScannerSessionNavHostFragment, the scan history at /historial.
 */
class ScannerActivity : AppCompatActivity(R.layout.activity_scanner)
