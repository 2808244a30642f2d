/*
 * Checks the till page, FullscreenActivity, after Till.openTillPage has stored a logged-in tablet
 * user and waited for the products, with the API running around each test. Links are driven with
 * Till.tap, console messages with Till.console and menu items by calling onOptionsItemSelected
 * directly. The dialogs they open are answered through answer by the text of a button. Results are
 * then read from the stored fields with Utils.preberi, from the WebView's shadow and from the
 * activity Robolectric recorded as started next.
 */
package net.garlalor.blagajna

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.PopupMenu
import com.mazenrashed.printooth.ui.ScanningActivity
import net.garlalor.blagajna.api.TillApiServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TillPageTest {
    private lateinit var api: TillApiServer
    private lateinit var page: FullscreenActivity

    @Before
    fun openTillPage() {
        api = Till.startApi()
        page = Till.openTillPage()
    }

    @After
    fun stopApi() {
        api.stop()
    }

    @Test
    fun fetchesItsOrganisationsProductsAndAsksForBluetooth() {
        // Product 44 exists for organisation 7 and 50 does not; JSONpolje gives an empty string
        // for the missing one rather than failing.
        assertEquals("Kava", Utils.JSONpolje(page, 44, "opis"))
        assertEquals("", Utils.JSONpolje(page, 50, "opis"))

        // The permissions are asked for one after another: the scan request under code 91 comes
        // first, and only its granted result leads to the connect request under code 92.
        val scan = shadowOf(page).lastRequestedPermission
        assertEquals(91, scan.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN), scan.requestedPermissions)
        page.onRequestPermissionsResult(91, scan.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val connect = shadowOf(page).lastRequestedPermission
        assertEquals(92, connect.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), connect.requestedPermissions)
    }

    @Test
    fun backClosesTheApp() {
        page.onBackPressed()

        assertTrue(page.isFinishing)
    }

    @Test
    fun logoutMessageClearsCacheAndFieldsAndOpensLogin() {
        // As a console message, LOGOUT! logs out at once, with no dialog, unlike the #odjava link.
        Till.console(page, "LOGOUT!")

        assertTrue(shadowOf(page.findViewById<WebView>(R.id.webPage)).wasClearCacheCalled())
        assertEquals("NI", Utils.preberi("token", page))
        assertEquals(Login::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun refreshLinkFetchesTheProductsAgain() {
        // Setting JSON to "NI" first means the wait below ends only once the refresh has stored
        // the products again.
        Utils.vnesi("JSON", "NI", page)

        Till.tap(page, "#osvezi")

        assertTrue(shadowOf(page.findViewById<WebView>(R.id.webPage)).wasClearCacheCalled())
        Till.idleUntil { Utils.preberi("JSON", page) != "NI" }
        assertEquals("Kava", Utils.JSONpolje(page, 44, "opis"))
    }

    @Test
    fun logoutLinkAsksFirst() {
        // The first tap is refused with NE and must change nothing; only the second, confirmed
        // with DA, logs out.
        Till.tap(page, "#odjava")
        answer("NE")
        assertEquals("natakar", Utils.preberi("username", page))
        assertFalse(page.isFinishing)

        Till.tap(page, "#odjava")
        answer("DA")
        assertEquals("NI", Utils.preberi("username", page))
        assertEquals("NI", Utils.preberi("token", page))
        assertEquals(Login::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
    }

    @Test
    fun spacingLinkStoresTheChosenSpacing() {
        // VEČJI stores razmak "DA" and NORMALEN stores "NI"; PrintTest uses "DA" for the wider
        // receipt spacing.
        Till.tap(page, "#razmak")
        answer("VEČJI")
        assertEquals("DA", Utils.preberi("razmak", page))

        Till.tap(page, "#razmak")
        answer("NORMALEN")
        assertEquals("NI", Utils.preberi("razmak", page))
    }

    @Test
    fun diagnosticsLinkOpensTheLogScreenButNotOnALongPress() {
        // Till.tap sleeps between down and up, so this is a real 550 ms press, which opens
        // nothing; the plain tap that follows opens the diagnostic screen.
        Till.tap(page, "#diagnostika", pressMillis = 550)
        assertNull(shadowOf(page).nextStartedActivity)

        Till.tap(page, "#diagnostika")
        assertEquals(diagnostic::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
    }

    @Test
    fun menuItemsDoTheLinksWork() {
        // The PopupMenu only supplies a Menu for onCreateOptionsMenu to fill; it is never shown.
        val menu = PopupMenu(page, null).menu
        page.onCreateOptionsMenu(menu)

        // Each item repeats a link: tiskalniki starts ScanningActivity for result 115, osvezi
        // fetches again, nastavitve asks for the spacing and odjava asks before logging out.
        page.onOptionsItemSelected(menu.findItem(R.id.tiskalniki))
        val scanning = shadowOf(page).nextStartedActivityForResult
        assertEquals(ScanningActivity::class.java.name, scanning.intent.component!!.className)
        assertEquals(115, scanning.requestCode)

        Utils.vnesi("JSON", "NI", page)
        page.onOptionsItemSelected(menu.findItem(R.id.osvezi))
        Till.idleUntil { Utils.preberi("JSON", page) != "NI" }

        page.onOptionsItemSelected(menu.findItem(R.id.nastavitve))
        answer("VEČJI")
        assertEquals("DA", Utils.preberi("razmak", page))

        page.onOptionsItemSelected(menu.findItem(R.id.odjava))
        answer("DA")
        assertEquals("NI", Utils.preberi("username", page))
        assertEquals(Login::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun loadErrorShowsBlankPageWithRetryAndClose() {
        val web = page.findViewById<WebView>(R.id.webPage)
        // Reports a name-resolution failure as the WebView would; each call shows about:blank and
        // the NI POVEZAVE dialog anew.
        val fail = { shadowOf(web).webViewClient.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://blagajna.example") }

        fail()
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        assertEquals("NI POVEZAVE", shadowOf(ShadowDialog.getLatestDialog()).title)
        // ZAPRI finishes the page without starting anything; POSKUSI PONOVNO starts
        // FullscreenActivity again.
        answer("ZAPRI")
        assertTrue(page.isFinishing)
        assertNull(shadowOf(page).nextStartedActivity)

        fail()
        answer("POSKUSI PONOVNO")
        assertEquals(FullscreenActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    /** Presses the button with that word on the dialog last shown. */
    private fun answer(word: String) {
        // The latest dialog may be a framework or an AppCompat AlertDialog, each with its own
        // getButton. Only the positive and negative buttons are searched, and first throws when
        // neither shows the word.
        val dialog = ShadowDialog.getLatestDialog()
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
            .map { if (dialog is AlertDialog) dialog.getButton(it) else (dialog as androidx.appcompat.app.AlertDialog).getButton(it) }
            .first { it.text.toString() == word }.performClick()
        // Runs what the click posted to the main looper before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
