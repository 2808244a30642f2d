// Stand-in for the Printooth library: sends printables to the paired printer over Bluetooth.
package com.mazenrashed.printooth.utilities

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import com.mazenrashed.printooth.data.printable.Printable
import java.util.UUID

class Printing internal constructor(private val address: String) {
    var printingCallback: PrintingCallback? = null
    private val main = Handler(Looper.getMainLooper())

    /** Off the main thread: connects over RFCOMM, writes the printables, closes the socket. */
    fun print(printables: List<Printable>) {
        Thread {
            report { it.connectingWithPrinter() }
            val socket = try {
                val device = BluetoothAdapter.getDefaultAdapter().bondedDevices.firstOrNull { it.address == address }
                    ?: throw IllegalStateException("printer $address is not paired")
                device.createRfcommSocketToServiceRecord(SERIAL_PORT).apply { connect() }
            } catch (e: Exception) {
                report { it.connectionFailed(e.message ?: e.toString()) }
                return@Thread
            }
            try {
                socket.outputStream.use { out -> printables.forEach { out.write(it.toBytes()) } }
                report { it.printingOrderSentSuccessfully() }
            } catch (e: Exception) {
                report { it.onError(e.message ?: e.toString()) }
            } finally {
                socket.close()
                report { it.disconnected() }
            }
        }.start()
    }

    private fun report(event: (PrintingCallback) -> Unit) {
        main.post { printingCallback?.let(event) }
    }

    private companion object {
        /** The Bluetooth serial port profile. */
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
