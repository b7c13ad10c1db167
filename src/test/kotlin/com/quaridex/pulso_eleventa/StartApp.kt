/*
 * Finds the launcher activity through the package manager and builds it with its launch intent. It
 * then walks the visible view tree for text and draws the window's root view into a bitmap.
 */
package com.quaridex.pulso_eleventa

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches the manifest's launcher activity under Robolectric, prints the
 * texts that its screen shows and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val screen = activity.window.decorView
        fun texts(view: View): List<String> = when {
            // isShown is false for a hidden view and for any view under a hidden parent, so whole
            // hidden branches are skipped.
            !view.isShown -> emptyList()
            // An empty field yields its hint instead, so placeholder text is listed too.
            view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
            view is ViewGroup -> view.children.flatMap { texts(it) }.toList()
            else -> emptyList()
        }
        texts(screen).filter { it.isNotBlank() }.forEach { println(it) }
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
