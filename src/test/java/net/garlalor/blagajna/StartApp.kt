package net.garlalor.blagajna

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start (not a test): runs the app as Android would, under Robolectric, against the API
 * stand-in. It launches the manifest's launcher activity, follows the screens it opens and, given
 * -Dusername and -Dpassword, logs in on Login; then it prints the screen it reached.
 * Run: mvn -B test -Dtest=StartApp [-Dusername=natakar -Dpassword=geslo123]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val api = Till.startApi()
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        var screen = follow(main.setClassName(app, app.packageManager.resolveActivity(main, 0)!!.activityInfo.name))
        val username = System.getProperty("username")
        if (username != null && screen is Login) {
            screen.findViewById<EditText>(R.id.loginUser).setText(username)
            screen.findViewById<EditText>(R.id.loginPass).setText(System.getProperty("password", ""))
            screen.findViewById<Button>(R.id.loginButton).performClick()
            val progress = screen.findViewById<ProgressBar>(R.id.progressBar)
            Till.idleUntil { progress.visibility == View.GONE }
            screen = follow(screen)
        }
        if (screen is FullscreenActivity) Till.idleUntil { Utils.preberi("JSON", app) != "NI" }
        println("SCREEN: " + screen.javaClass.simpleName)
        texts(screen.window.decorView).forEach { println("  SHOWS: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("  TOAST: $it") }
        if (screen is FullscreenActivity) println("  PRODUCTS: " + Utils.JSON(screen))
        api.stop()
    }

    /** Starts the screen that the intent names, then each one that the last started screen opens. */
    private fun follow(start: Intent): Activity {
        var intent: Intent? = start
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            intent = next()
        }
        return screen!!
    }

    /** Follows the screens that the given one opened, or gives it back where it opened none. */
    private fun follow(screen: Activity): Activity = next()?.let { follow(it) } ?: screen

    private fun next(): Intent? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .lastOrNull { it.component != null }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
