/*
 * Checks receipt printing from the till page. Each test starts the API, bonds one Robolectric
 * Bluetooth device and opens the page through Till.openTillPage. A printer is chosen as a user
 * would choose it, through the #nastavi link and Printooth's ScanningActivity. A print is started
 * by a PRINT: console message, and print returns what the device's socket received once the log
 * holds PRINT GENERATE - END. The expected text relies on the products from the API data and on
 * the receipt fields that openTillPage stores.
 */
package net.garlalor.blagajna

import android.bluetooth.BluetoothAdapter
import android.view.ViewGroup
import android.widget.ListView
import com.mazenrashed.printooth.Printooth
import com.mazenrashed.printooth.ui.ScanningActivity
import net.garlalor.blagajna.api.TillApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    /**
     * After invoiceNR come product id and quantity pairs, 44 twice and 45 once, then the natakar
     * and miza values that appear as lines near the foot of the receipt.
     */
    private val receipt = "PRINT:invoiceNR=123&44=2&45=1&natakar=Janez&miza=Miza 5"
    private val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    private lateinit var api: TillApiServer
    private lateinit var page: FullscreenActivity

    @Before
    fun openTillPage() {
        api = Till.startApi()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        page = Till.openTillPage()
    }

    @After
    fun stopApi() {
        api.stop()
    }

    @Test
    fun printerLinkForgetsThePrinterAndRegistersTheChosenOne() {
        choosePrinter()
        assertTrue(Printooth.hasPairedPrinter())
        // The page itself is registered as the printing callback.
        assertSame(page, page.printing!!.printingCallback)

        // Tapping #nastavi once a printer is chosen forgets it before asking for a new one under
        // request code 115.
        Till.tap(page, "#nastavi")
        assertFalse(Printooth.hasPairedPrinter())
        assertEquals(115, shadowOf(page).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun printsTheReceiptWithTheChosenSpacing() {
        choosePrinter()

        val normal = print()
        assertEquals("Uspešno poslano na tiskalnik", ShadowToast.getTextOfLatestToast())
        // Each piece is searched from where the previous one was found, so the fold checks order
        // as well as presence. The assert message names a missing piece. ZNESEK is the sum of the
        // line amounts: 2.5 + 1.8 = 4.3.
        listOf(
            "KAVARNA MOST\nMostna 1\n", "RACUN\n\n", "Cas: ", "Racun st: 123\n",
            "2X Kava....................2.5€\n", "1X Caj z medom.............1.8€\n", "ZNESEK: 4.3€\n",
            "Janez\n", "Miza 5\n", "Hvala!\n\n"
        ).fold(0) { from, line -> normal.indexOf(line, from).also { assertTrue(line, it >= 0) } }
        // TextPrintable writes six three-byte commands before its text, in the order ESC a, GS !,
        // ESC E, ESC -, ESC 3, ESC t. The last 12 bytes before an item's text therefore start
        // exactly at its ESC E command, which here differs between the first and the second item.
        assertTrue(normal.substringBefore("2X Kava").takeLast(12).contains("\u001bE\u0001"))
        assertTrue(normal.substringBefore("1X Caj").takeLast(12).contains("\u001bE\u0000"))

        // With razmak set to DA, the second item line is followed by three line breaks and the
        // footer by five, counted up to the ESC that opens the next printable. 1.8 + 2.1 = 3.9
        // shows that product 46 prints as 2.1.
        Utils.vnesi("razmak", "DA", page)
        val wide = print("PRINT:invoiceNR=124&45=1&46=1")
        assertTrue(wide.contains("1X Caj z medom.............1.8€\n\n\n\u001b"))
        assertTrue(wide.contains("ZNESEK: 3.9€\n"))
        assertTrue(wide.contains("Hvala!\n\n\n\n\n\u001b"))
    }

    @Test
    fun onAPhoneOrWithoutAPrinterNothingIsSent() {
        // On a phone a PRINT message writes no PRINT GENERATE entry at all. Back on a tablet, the
        // #nastavi tap removes the paired printer, so the same message only gives the NI POVEZAVE!
        // toast.
        Utils.vnesi("tipNaprave", "telefon", page)
        choosePrinter()
        Till.console(page, receipt)
        assertFalse(Utils.readLog(page).contains("PRINT GENERATE"))

        Utils.vnesi("tipNaprave", "tablica", page)
        Till.tap(page, "#nastavi")
        Till.console(page, receipt)
        assertEquals("NI POVEZAVE!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPrinterThatDoesNotAnswerGivesTheFailureAndEndsTheLogBlock() {
        choosePrinter()
        // The test relies on the app connecting through this same shadow socket, as print does, so
        // the connect exception set here is the one the app meets.
        val socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())
        socket.close()
        shadowOf(socket).setConnectException(IOException("tiskalnik se ne oglasi"))

        Till.console(page, receipt)

        // The failure path also writes the END entry, so waiting for it shows that the attempt has
        // finished before the toast is read.
        Till.idleUntil { Utils.readLog(page).contains("PRINT GENERATE - END") }
        assertEquals("Napaka: tiskalnik se ne oglasi", ShadowToast.getTextOfLatestToast())
    }

    /** Chooses the bonded printer through #nastavi and the scanning screen, as a person would. */
    private fun choosePrinter() {
        Till.tap(page, "#nastavi")
        val request = shadowOf(page).nextStartedActivityForResult
        val scanning = Robolectric.buildActivity(ScanningActivity::class.java, request.intent).setup().get()
        val list = scanning.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        list.performItemClick(null, 0, 0)
        shadowOf(page).receiveResult(request.intent, shadowOf(scanning).resultCode, shadowOf(scanning).resultIntent)
    }

    /** Sends the receipt from the page and gives what the printer received, after the print was reported. */
    private fun print(message: String = receipt): String {
        // Reset first, so that the socket created next and its output sink are the ones the app
        // writes this print to.
        ShadowBluetoothDevice.reset()
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        // readBytes blocks until the sink's stream ends, so it runs on another thread while the
        // main thread drives the page; get waits at most 10 s for it.
        val received = Executors.newSingleThreadExecutor().submit(Callable { sink.readBytes() })
        // With the log cleared, the END entry awaited below can only belong to this print.
        Utils.deleteLog(page)
        Till.console(page, message)
        Till.idleUntil { Utils.readLog(page).contains("PRINT GENERATE - END") }
        // windows-1252 is the charset TextPrintable uses for CHARCODE_PC1252, so the € and the
        // text compare as written.
        return received.get(10, TimeUnit.SECONDS).toString(Charset.forName("windows-1252"))
    }
}
