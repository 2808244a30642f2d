/*
 * Drives the diagnostic screen under Robolectric. A log entry written through Utils.writeLog
 * beforehand must appear in the log view next to the screen's own start entry. The clear button
 * must empty both the view and logs.txt in the app's files directory. The back button must start
 * FullscreenActivity and finish the screen.
 */
package net.garlalor.blagajna

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagnosticTest {
    @Test
    fun showsTheLogClearsItAndGoesBack() {
        // Written before the screen is built, so the entry is already in the log when the screen
        // first reads it.
        Utils.writeLog(RuntimeEnvironment.getApplication(), "LOGIN SUCCESS", "7 - Janez Novak")

        val screen = Robolectric.buildActivity(diagnostic::class.java).setup().get()
        val log = screen.findViewById<TextView>(R.id.logView)
        assertTrue(log.text.contains("| LOGIN SUCCESS | 7 - Janez Novak\n"))
        assertTrue(log.text.contains("| DIAGNOSTIC | SCREEN STARTED\n"))

        screen.findViewById<Button>(R.id.buttonClear).performClick()
        assertEquals("", log.text.toString())
        assertFalse(File(screen.filesDir, "logs.txt").exists())

        screen.findViewById<Button>(R.id.buttonBack).performClick()
        assertEquals(FullscreenActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
