// Stands in for the phone: the host's part of starting the app. It starts the stand-in for the
// hospital's server and runs the app under Robolectric pointed at it; the app's own classes do the
// rest. Run it with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.melrelin.hospital.stub

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.R
import com.melrelin.hospital.ui.SplashActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val screens = File("target/screens").apply { mkdirs() }
    private var shown = 0

    @Test
    fun start() {
        val server = StubServer(0).apply { start() }
        MelrelinHospitalApp.instance.sessionManager.setServerUrl(server.baseUrl)
        try {
            var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            show(screen)
            // The splash opens the login screen after its two seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            screen = next(screen)
            screen.findViewById<EditText>(R.id.et_username).setText(StubServer.DEMO_USER)
            screen.findViewById<EditText>(R.id.et_password).setText(StubServer.DEMO_PASSWORD)
            show(screen)
            screen.findViewById<View>(R.id.btn_login).performClick()
            settle { screen.isFinishing }
            screen = next(screen)
            // The dashboard loads its counts from the server as it opens.
            settle { false }
            show(screen)
        } finally {
            server.stop()
        }
    }

    private fun next(from: Activity): Activity =
        Robolectric.buildActivity(Class.forName(shadowOf(from).nextStartedActivity.component!!.className) as Class<Activity>).setup().get()

    /** Runs the main looper, where the app's network answers arrive, until done or two seconds pass. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 2_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Prints the screen's visible text and writes a PNG of it under target/screens/. */
    private fun show(screen: Activity) {
        val root = screen.window.decorView
        val name = "%02d-%s".format(++shown, screen.javaClass.simpleName)
        println("== $name")
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace('\n', ' '))
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
