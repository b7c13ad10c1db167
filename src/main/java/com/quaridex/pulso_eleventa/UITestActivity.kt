package com.quaridex.pulso_eleventa

import androidx.appcompat.app.AppCompatActivity

/**
 * Its layout holds UITestNavHostFragment, the screenshot page at /screenshot.
 */
class UITestActivity : AppCompatActivity(R.layout.activity_ui_test)
