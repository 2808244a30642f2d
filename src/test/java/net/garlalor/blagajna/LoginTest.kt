/*
 * Checks Login under Robolectric against the local API server that Till.startApi starts before
 * each test and stopApi stops after it. Screen qualifiers decide the device type stored in
 * tipNaprave, the title, the page loaded and, on a phone, portrait orientation. The login tests
 * type their credentials through logIn, then look at the stored fields, the latest toast, the log
 * and the next started activity. Two tests point Utils.APIpath at a socket of their own: one
 * answers a reply that lacks fields, the other never answers.
 */
package net.garlalor.blagajna

import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import net.garlalor.blagajna.api.TillApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Set in startApi and stopped in stopApi; one test also stops it early so that the login
     * cannot reach it.
     */
    private lateinit var api: TillApiServer

    @Before
    fun startApi() {
        api = Till.startApi()
    }

    @After
    fun stopApi() {
        api.stop()
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-mdpi")
    fun tabletScreenIsTheBarsLogin() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()

        assertEquals("tablica", Utils.preberi("tipNaprave", login))
        assertEquals("ŠANK PRIJAVA", login.findViewById<TextView>(R.id.loginTitle).text.toString())
        assertEquals(
            "file:///android_asset/index2.html",
            shadowOf(login.findViewById<WebView>(R.id.webViewLogin)).lastLoadedUrl
        )
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun phoneScreenIsTheWaitersLoginInPortrait() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()

        assertEquals("telefon", Utils.preberi("tipNaprave", login))
        assertEquals("PRIJAVA STREŽBE", login.findViewById<TextView>(R.id.loginTitle).text.toString())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, login.requestedOrientation)
    }

    @Test
    fun rightPasswordStoresTheFieldsLogsAndOpensTheTillPage() {
        val login = logIn("natakar", "geslo123")

        assertEquals("natakar", Utils.preberi("username", login))
        assertEquals("7", Utils.preberi("organizacija", login))
        // The server answers a fresh random UUID as token, so only its difference from "NI" can be
        // checked.
        assertNotEquals("NI", Utils.preberi("token", login))
        // The expected value holds a backslash followed by n, not a line break, as the server sent
        // it; PrintTest's expected output shows the print breaking the header line at that pair.
        assertEquals("KAVARNA MOST\\nMostna ulica 1, Ljubljana", Utils.preberi("racunGlava", login))
        assertTrue(Utils.readLog(login).contains("| LOGIN SUCCESS | 7 - Janez Novak"))
        assertEquals(FullscreenActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsToastAndStoresNothing() {
        val login = logIn("natakar", "napacno")

        assertEquals("PRIJAVA NI USPELA", ShadowToast.getTextOfLatestToast())
        // "NI" is what Utils.preberi gives for a field that holds nothing, so no part of the
        // failed login was stored.
        assertEquals("NI", Utils.preberi("username", login))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun unreachableServerHidesProgressAndStaysOnLogin() {
        // With the server stopped the request fails at connect, and logIn still returns because it
        // only waits for the progress bar to hide.
        api.stop()

        val login = logIn("natakar", "geslo123")

        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun anAnswerMissingAFieldFailsTheLoginAndLeavesNobodyLoggedIn() {
        // Port 0 on the loopback address lets the system choose a free port, read back below
        // through server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The reply says no error but has no token, organizacija or receipt fields, and the login
        // must still count as failed and store nothing.
        val body = "{\"error\": false, \"uporabnik\": \"Janez Novak\", \"username\": \"natakar\"}".toByteArray()
        server.createContext("/") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
        server.start()
        // Overrides the path Till.startApi set, so the API server from @Before keeps running but
        // gets no request.
        Utils.APIpath = "http://127.0.0.1:" + server.address.port + "/API/"

        val login = logIn("natakar", "geslo123")
        server.stop(0)

        assertEquals("PRIJAVA NI USPELA", ShadowToast.getTextOfLatestToast())
        assertEquals("NI", Utils.preberi("username", login))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun aServerThatNeverAnswersEndsTheLoginAfterTheTimeout() {
        // A socket that listens but never accepts: the connection opens and no reply ever comes,
        // so only the request's timeout can end the login, and it must do so within the 10 s that
        // Till.idleUntil in logIn allows before it fails the test.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            Utils.APIpath = "http://127.0.0.1:" + silent.localPort + "/API/"

            val login = logIn("natakar", "geslo123")

            assertNull(shadowOf(login).nextStartedActivity)
        }
    }

    @Test
    fun backClosesTheApp() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()

        login.onBackPressed()

        assertTrue(login.isFinishing)
    }

    /** Types the user and password, presses the button and waits until the progress bar is hidden again. */
    private fun logIn(user: String, password: String): Login {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<EditText>(R.id.loginUser).setText(user)
        login.findViewById<EditText>(R.id.loginPass).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
        // Checked right after the click, before the looper is idled, so the click itself must show
        // the progress bar.
        assertEquals(View.VISIBLE, login.findViewById<ProgressBar>(R.id.progressBar).visibility)
        // Volley answers on the paused main looper; idleUntil idles it until Login hides the bar
        // again, which it does on success and failure alike.
        Till.idleUntil { login.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        return login
    }
}
