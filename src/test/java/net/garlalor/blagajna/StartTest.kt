package net.garlalor.blagajna

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loggedOutLauncherOpensLoginClearsFieldsAndFinishes() {
        Utils.vnesi("token", "star", RuntimeEnvironment.getApplication())

        val launcher = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()

        assertEquals(Login::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertEquals("NI", Utils.preberi("token", launcher))
        assertTrue(launcher.isFinishing)
    }
}
