package net.garlalor.blagajna

import android.os.Looper
import android.view.MotionEvent
import android.webkit.ConsoleMessage
import android.webkit.WebView
import net.garlalor.blagajna.api.TillApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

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

    /** Stores what Login stores for natakar on a tablet, opens the till page and waits for its products. */
    fun openTillPage(): FullscreenActivity {
        val app = RuntimeEnvironment.getApplication()
        mapOf(
            "tipNaprave" to "tablica", "username" to "natakar", "token" to "t1", "organizacija" to "7",
            "racunGlava" to "KAVARNA MOST\\nMostna 1", "racunNaslov" to "RACUN", "racunNoga" to "Hvala!"
        ).forEach { (field, value) -> Utils.vnesi(field, value, app) }
        val page = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        idleUntil { Utils.preberi("JSON", app) != "NI" }
        shadowOf(app).clearNextStartedActivities()
        return page
    }

    /** A tap on a link of the page, held down for pressMillis. */
    fun tap(page: FullscreenActivity, link: String, pressMillis: Long = 0) {
        val web = page.findViewById<WebView>(R.id.webPage)
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://blagajna.example/$link"))
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        Thread.sleep(pressMillis)
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** A console message of the page, as the page's JavaScript sends it. */
    fun console(page: FullscreenActivity, message: String) {
        shadowOf(page.findViewById<WebView>(R.id.webPage)).webChromeClient
            .onConsoleMessage(ConsoleMessage(message, "https://blagajna.example", 1, ConsoleMessage.MessageLevel.LOG))
    }
}
