/*
 * Shared helpers: string settings kept in the default SharedPreferences, where "NI" stands for a
 * missing key; lookups in a JSON array stored under the key "JSON"; and a text log, logs.txt, in
 * internal storage that only ever has lines appended, and that the diagnostic screen reads and
 * deletes.
 */
package net.garlalor.blagajna

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

object Utils {

    val verzija = 151

    // Settable so that a run on this machine can point the app at its own API server.
    var APIpath="https://app.example/API/"
    val sitePath="https://app.example/"

    /**
     * True only when the stored value is exactly "tablica". Before Login stores a device type,
     * preberi returns "NI", so the device is treated as a phone.
     */
    fun tablica(context: Context) : Boolean {
        if (preberi("tipNaprave",context)=="tablica") {
            return true
        } else {
            return false
        }
    }

    /**
     * apply writes to disk in the background, but preberi sees the new value straight away.
     */
    fun vnesi(polje:String, vrednost:String, context: Context) {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sp.edit()
        editor.putString(polje,vrednost)
        editor.apply()
    }


    fun preberi(polje: String,context: Context):String {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A key that was never stored gives "NI" rather than null.
        return sp.getString(polje,"NI")!!
    }

    /**
     * Removes every key, including tipNaprave and the session fields, so tablica returns false
     * until Login stores a device type again.
     */
    fun clearPrefs(context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.clear()
        editor.apply()
    }



    fun JSON(context: Context): JSONArray {
        try {
            // With no "JSON" key the text is "NI", which is not valid JSON, so the catch returns
            // an empty array.
            return JSONArray(preberi("JSON",context))
        } catch (e: Throwable) {
            Log.e("Tilen","UTILS JSON: "+e)
            return JSONArray()
        }
    }

    /**
     * Returns the field of the first object with the given id. It returns "" when nothing
     * matches, when the stored JSON is missing or when an id is not an integer.
     */
    fun JSONpolje(context: Context, id:Int, polje:String): Any{
        try {
            val jsonArray = JSONArray(preberi("JSON", context))
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                // The id goes through toString and parseInt, so both the number 5 and the string
                // "5" match 5. An id such as "5a" throws, and the search stops and returns "" even
                // if a later item would have matched.
                if (Integer.parseInt(item.get("id").toString()) == id) {
                    return item.get(polje)
                }
            }
        } catch (e:Throwable) {
            Log.e("Tilen", "UTILS JSONpolje: "+e)
        }
        return ""
    }


    fun pocistiVsaPolja(context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.clear()
        editor.apply()
    }

    fun writeLog(context: Context, title:String, text:String) {
        val date = Date(System.currentTimeMillis())
        // HH is a 24-hour clock, and the pattern uses the device's default locale.
        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        val dateText = simpleDateFormat.format(date.time)
        // For example, "A & B" is written as "A (AND) B".
        val text2 = text.replace("&","(AND)")
        val finalText =dateText+" | "+title+" | "+text2

        // filesDir is the app's private internal storage.
        val file = File(context.filesDir,"logs.txt")
        // append to the existing log
        FileOutputStream(file, true).bufferedWriter().use { out -> out.write(finalText+"\n") }
    }

    fun readLog(context: Context):String {
        val file = File(context.filesDir,"logs.txt")
        // readText throws when logs.txt does not exist, for example right after deleteLog.
        return file.readText()
    }

    fun deleteLog(context: Context) {
        try {
            val file = File(context.filesDir, "logs.txt")
            file.delete()
            // File.delete returns false instead of throwing when the file is missing, so this
            // marker is stored even when nothing was deleted.
            Utils.vnesi("deleteLog2","DONE",context)
        }
        catch (e: Throwable) {
            Toast.makeText(context,"fireLog error: +e",Toast.LENGTH_SHORT).show()
        }
    }


}
