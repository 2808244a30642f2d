/*
 * Checks start-up. FullscreenActivity without a login opens Login, clears the stored fields and
 * finishes, and the Application object is the VolleySingleton whose request queue reaches the
 * local API.
 */
package net.garlalor.blagajna

import com.android.volley.toolbox.StringRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
        // Only a token is stored, with no username, and the launcher still treats the app as
        // logged out and clears it.
        Utils.vnesi("token", "star", RuntimeEnvironment.getApplication())

        val launcher = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()

        assertEquals(Login::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertEquals("NI", Utils.preberi("token", launcher))
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun applicationIsVolleySingletonAndItsQueueReachesTheApi() {
        val api = Till.startApi()
        val app = VolleySingleton.instance!!
        assertSame(RuntimeEnvironment.getApplication(), app)

        var answer: String? = null
        app.addToRequestQueue(object : StringRequest(Method.POST, Utils.APIpath + "izdelki.php",
            { answer = it }, { answer = it.toString() }) {
            // Volley's StringRequest has no body unless one is given, so the form is supplied
            // here. Organisation 8's products are expected to include Pivo.
            override fun getBody() = "organizacija=8".toByteArray()
        })
        Till.idleUntil { answer != null }
        api.stop()

        assertTrue(answer!!.contains("\"opis\": \"Pivo\""))
    }
}
