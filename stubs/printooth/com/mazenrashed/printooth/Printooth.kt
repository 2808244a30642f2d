// Stand-in for the Printooth library (Bluetooth receipt printers), which no registry here serves:
// only the members that the app calls, written from its callers.
package com.mazenrashed.printooth

import android.content.Context
import android.content.SharedPreferences
import com.mazenrashed.printooth.utilities.Printing

/** Keeps the paired printer's Bluetooth address in the app's preferences, so it outlives screens. */
object Printooth {
    private const val PRINTER = "printer"
    private var preferences: SharedPreferences? = null
    private var printing: Printing? = null

    fun init(context: Context) {
        val appPreferences = context.applicationContext.getSharedPreferences("printooth", Context.MODE_PRIVATE)
        if (appPreferences !== preferences) printing = null
        preferences = appPreferences
    }

    fun hasPairedPrinter(): Boolean = preferences?.getString(PRINTER, null) != null

    fun setPrinter(address: String) {
        preferences!!.edit().putString(PRINTER, address).apply()
        printing = null
    }

    fun removeCurrentPrinter() {
        preferences?.edit()?.remove(PRINTER)?.apply()
        printing = null
    }

    /** The same Printing until the printer is removed or another is chosen. */
    fun printer(): Printing =
        printing ?: Printing(preferences!!.getString(PRINTER, null)!!).also { printing = it }
}
