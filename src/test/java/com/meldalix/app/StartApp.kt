package com.meldalix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the stub API and MainActivity under Robolectric, the app's host here, on a
 * phone-sized screen. The first screen is saved to target/start.png for a person to look at.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp : AppTest() {
    @Test fun start() {
        launch()
        ui.waitForIdle()
        activity.onActivity { a ->
            val view = a.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("First screen: target/start.png (stub API at ${api.base()})")
    }
}
