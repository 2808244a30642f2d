package net.garlalor.blagajna

import android.Manifest
import android.content.pm.PackageManager
import net.garlalor.blagajna.api.TillApiServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TillPageTest {
    private lateinit var api: TillApiServer

    @Before
    fun logIn() {
        api = Till.startApi()
        Utils.vnesi("username", "natakar", RuntimeEnvironment.getApplication())
        Utils.vnesi("organizacija", "7", RuntimeEnvironment.getApplication())
    }

    @After
    fun stopApi() {
        api.stop()
    }

    @Test
    fun fetchesItsOrganisationsProductsAndAsksForBluetooth() {
        val page = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()

        Till.idleUntil { Utils.preberi("JSON", page) != "NI" }
        assertEquals("Kava", Utils.JSONpolje(page, 44, "opis"))
        assertEquals("", Utils.JSONpolje(page, 50, "opis"))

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
        val page = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()

        page.onBackPressed()

        assertTrue(page.isFinishing)
    }
}
