/*
 * Builds the splash screen on a fresh app, advances the main looper two seconds, and checks that
 * the splash has started LoginActivity and is finishing.
 */
package com.melrelin.hospital

import android.os.Looper
import com.melrelin.hospital.ui.LoginActivity
import com.melrelin.hospital.ui.SplashActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashWithoutSessionOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // idleFor runs the posts due within those two seconds, including the splash's timed
        // hand-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }
}
