package net.garlalor.blagajna

import android.os.Looper
import net.garlalor.blagajna.api.TillApiServer
import org.robolectric.Shadows.shadowOf

/** What the tests and the start share: the API stand-in on a port of its own, and Volley's answers. */
object Till {
    /** Starts the API stand-in on a free port of 127.0.0.1 and points the app at it. */
    fun startApi(): TillApiServer = TillApiServer(0).also {
        it.start()
        Utils.APIpath = "http://127.0.0.1:" + it.port + "/API/"
    }

    /** Volley answers on the main looper, which Robolectric holds paused: idles it until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "no answer within 10 s" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
