package com.draronex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DriveStub
import stubs.PhoneProvider
import stubs.ShadowDefaultSms

/**
 * The README's start (`mvn test -Dtest=StartApp`): the host's part and no more. It starts the
 * Drive stand-in, registers the phone stand-in, points Drive at it, opens MainActivity, prints
 * the texts on its screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDefaultSms::class], qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val stub = DriveStub(0, "key")
        PhoneProvider.register()
        System.setProperty("draronex.drive", stub.url())
        println("Drive stand-in: Apps Script address ${stub.url()}/exec, key 'key'")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.texts().filter { it.isNotBlank() }.forEach { println("screen: $it") }
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        FileOutputStream("target/start.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
        stub.stop()
    }
}
