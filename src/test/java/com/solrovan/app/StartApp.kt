package com.solrovan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, Robolectric: the launcher activity of the manifest, through the
 * package manager's launch intent. Prints the texts on the screen and saves it to target/screen.png.
 * Not part of the default test run: mvn test -Dtest=StartApp [-Dsolrovan.api=http://127.0.0.1:PORT]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity = launch().get()

        // Lets the cloud check on its background thread finish (its timeout is 3 s).
        val status = activity.requireViewById<TextView>(R.id.tvCloudStatus)
        val deadline = System.currentTimeMillis() + 4000
        while (status.text != "● Cloud Synced" && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }

        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) println("[${view.text.ifEmpty { view.hint }}]")
        else if (view is TextView) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
