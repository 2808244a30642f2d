/*
 * Shows a web page fullscreen and links it to a Bluetooth receipt printer through Printooth. On
 * create it sends a user whose stored username is "NI" to Login. Otherwise it starts
 * pridobiPodatke, posts user, token and version to load the page, and listens to the page through
 * three channels: console messages holding "LOGOUT!" or "PRINT:", short taps on links whose target
 * holds a command fragment, and the options menu. A "PRINT:" message is parsed into item lines
 * priced through Utils.JSONpolje and sent to the paired printer as an ordered list of printables.
 * Printer pairing goes through ScanningActivity with request code 115, and onActivityResult then
 * attaches this activity as the PrintingCallback through initPrinting.
 */
package net.garlalor.blagajna

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebView.HitTestResult
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.mazenrashed.printooth.Printooth
import com.mazenrashed.printooth.data.printable.Printable
import com.mazenrashed.printooth.data.printable.RawPrintable
import com.mazenrashed.printooth.data.printable.TextPrintable
import com.mazenrashed.printooth.data.printer.DefaultPrinter
import com.mazenrashed.printooth.ui.ScanningActivity
import com.mazenrashed.printooth.utilities.Printing
import com.mazenrashed.printooth.utilities.PrintingCallback

import kotlinx.android.synthetic.main.activity_fullscreen.*

import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar

import kotlin.math.roundToInt

/**
 * Silences deprecation warnings for the whole class, which uses deprecated calls such as
 * startActivityForResult, onActivityResult, onBackPressed and the four-argument onReceivedError.
 */
@Suppress("DEPRECATION")
class FullscreenActivity : AppCompatActivity(), PrintingCallback {

    companion object {
        private const val AUTO_HIDE = true
        private const val AUTO_HIDE_DELAY_MILLIS = 3000
        private const val UI_ANIMATION_DELAY = 300
    }

    /**
     * Only initPrinting assigns this, and only onActivityResult calls initPrinting, so it stays
     * null until a scan screen has returned.
     */
    internal var printing: Printing? = null
    /**
     * Shared between the ACTION_DOWN and ACTION_UP branches of the touch listener. DOWN stores the
     * wall-clock time in milliseconds and UP subtracts it to get the length of the press. It
     * starts at 0, so an UP with no DOWN before it gives a huge duration and is ignored.
     */
    private var startClickTime: Long = 0

    /**
     * These request codes tell the two Bluetooth permission results apart in
     * onRequestPermissionsResult. A result for the first code triggers the request that uses the
     * second.
     */
    private var MY_PERMISSIONS_REQUEST_BLUETOOTH1 = 91
    private var MY_PERMISSIONS_REQUEST_BLUETOOTH2 = 92


    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView adds content, because Android throws
        // if a window feature is requested after that. This is why the layout is set only after
        // both window calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE) //Remove title bar
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        ) //Remove notification bar

        setContentView(R.layout.activity_fullscreen)

        // Only BLUETOOTH_SCAN is requested here. BLUETOOTH_CONNECT is requested from
        // onRequestPermissionsResult once this answer arrives, so the two system dialogs appear
        // one after the other. Nothing waits for the answer, and setup below goes on at once.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            requestPermissions(
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN
                ),
                MY_PERMISSIONS_REQUEST_BLUETOOTH1
            )
        }

        // "NI" as username marks the logged-out state. Both logout dialogs write that value, so
        // the next onCreate after a logout takes this branch. finish() then closes this activity
        // so Back cannot return to it.
        if (Utils.preberi("username", this) == "NI") {
            val intent: Intent = Intent(this, Login::class.java)
            startActivity(intent)
            Utils.pocistiVsaPolja(this)
            finish()
        } else {
            // The product request runs asynchronously on the Volley queue, so onCreate goes on
            // without waiting for the response.
            pridobiPodatke()

            // When Utils.tablica returns false the screen is locked to portrait. The same call
            // also gates printing in the console handler, so on those devices a "PRINT:" message
            // builds nothing.
            if (!Utils.tablica(this)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            Log.d("Janez", Utils.JSON(this).toString())
            window.navigationBarColor = getColor(R.color.black)

            // Keeps every navigation inside this WebView: it loads the URL itself and returns
            // true.
            webPage.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    view?.loadUrl(url!!)
                    return true
                }
            }

            Log.d("janez", "Testno polje: " + Utils.JSONpolje(this, 44, "opis"))
            // Scripts must run because the page drives the app through console messages that its
            // scripts write.
            webPage.settings.javaScriptEnabled = true
            webPage.settings.domStorageEnabled = true
            // Every console message from the page reaches onConsoleMessage, which looks for the
            // markers "LOGOUT!" and "PRINT:" anywhere in the text. Both checks run on each
            // message, and true is returned whether or not a marker matched.
            webPage.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                    Log.d(
                        "Janez",
                        message.message() + " -- From line " + message.lineNumber() + " of " + message.sourceId()
                    )
                    // A logout from the page clears the WebView cache and calls
                    // Utils.pocistiVsaPolja before it opens Login.
                    if (message.message().contains("LOGOUT!")) {
                        webPage.clearCache(true)
                        Utils.pocistiVsaPolja(this@FullscreenActivity)
                        Log.d("Janez", "TEST LOGOUT")
                        val intent: Intent = Intent(this@FullscreenActivity, Login::class.java)
                        startActivity(intent)
                    }
                    // The log lines written here open a block. connectionFailed, disconnected and
                    // onError close that block with a "PRINT GENERATE - END" line.
                    if (message.message().contains("PRINT:") && Utils.tablica(this@FullscreenActivity)) {
                        Utils.writeLog(
                            this@FullscreenActivity,
                            "PRINT GENERATE - START",
                            "***********************************************************"
                        )
                        Utils.writeLog(
                            this@FullscreenActivity,
                            "PRINT GENERATE - INPUT",
                            message.message()
                        )
                        // With no paired printer nothing is built, and only a short toast is
                        // shown.
                        if (Printooth.hasPairedPrinter()) {
                            Utils.writeLog(
                                this@FullscreenActivity,
                                "PRINT GENERATE",
                                "PRINTER IS PAIRED - OK!"
                            )
                            // Printables go out in list order: raw bytes, header, optional
                            // address, time, optional invoice number, item lines, total, optional
                            // natakar and miza, footer, and finally an empty entry.
                            val list = ArrayList<Printable>()
                            // These raw bytes go out first, ahead of any text or character-code
                            // setting.
                            list.add(RawPrintable.Builder(byteArrayOf(27, 100, 4)).build())

                            // razmik sets the blank lines after most entries, and razmikVelik the
                            // lines after the address, time, footer and final entry. Any stored
                            // "razmak" value other than "NI" keeps razmik at 3 and raises
                            // razmikVelik to 5. "NI" gives razmik 1 and razmikVelik 2. The spacing
                            // dialogs store "DA" or "NI".
                            var razmikVelik: Int = 2
                            var razmik: Int = 3
                            if (Utils.preberi(
                                    "razmak",
                                    this@FullscreenActivity
                                ) != "NI"
                            ) {
                                razmikVelik = 5
                            } else {
                                razmik = 1
                            }

                            // The header text is stored with literal backslash-n pairs. replace
                            // turns each pair into a real line break, so "A\\nB" prints as two
                            // centred lines.
                            list.add(
                                TextPrintable.Builder()
                                    .setText(
                                        Utils.preberi(
                                            "racunGlava",
                                            this@FullscreenActivity
                                        ).replace("\\n", "\n")
                                    )
                                    .setFontSize(DefaultPrinter.FONT_SIZE_LARGE)
                                    .setLineSpacing(DefaultPrinter.LINE_SPACING_30)
                                    .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
                                    .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                                    .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                    .setNewLinesAfter(razmik)
                                    .build()
                            )

                            // This check compares with the text "null", not "NI", so the address
                            // line is left out only when exactly that text comes back.
                            if (Utils.preberi(
                                    "racunNaslov",
                                    this@FullscreenActivity
                                ) != "null"
                            ) {
                                list.add(
                                    TextPrintable.Builder()
                                        .setText(
                                            Utils.preberi(
                                                "racunNaslov",
                                                this@FullscreenActivity
                                            ).replace("\\n", "\n")
                                        )
                                        .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                        .setNewLinesAfter(razmikVelik)
                                        .build()
                                )
                            }

                            // The time comes from the device clock at the moment the message is
                            // handled. It is formatted as day.month.year, then hours:minutes on a
                            // 24-hour clock.
                            val trenutnicas = LocalDateTime.now()
                            val myFormatObj = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                            val formattedcas = trenutnicas.format(myFormatObj)

                            list.add(
                                TextPrintable.Builder()
                                    .setText("Cas: " + formattedcas)
                                    .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                    .setNewLinesAfter(razmikVelik)
                                    .build()
                            )

                            // substring(6) drops the six characters of "PRINT:", so the marker
                            // must start the message, even though the check above only uses
                            // contains. The rest is an &-separated list of key=value pairs, such
                            // as user=a&invoiceNR=17&44=2.
                            val podatki: String = message.message().substring(6)
                            val parti: List<String> = podatki.split("&")

                            // The first pass only looks for invoiceNR, so the number prints above
                            // the item lines wherever the pair sits in the list. "NI" means the
                            // pair was absent. If invoiceNR repeats, the last value wins.
                            var invoiceNR: String = "NI"
                            for (parse: String in parti) {
                                val split: List<String> = parse.split("=")
                                if (split[0] == "invoiceNR") {
                                    invoiceNR = split[1]
                                }
                            }

                            // Without an invoiceNR pair no number line is printed.
                            if (invoiceNR != "NI") {
                                list.add(
                                    TextPrintable.Builder()
                                        .setText("Racun st: " + invoiceNR)
                                        .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                        .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
                                        .setNewLinesAfter(razmik)
                                        .build()
                                )
                            }

                            // In the second pass, natakar and miza are kept for the end and user
                            // and invoiceNR are skipped. Every other key is read as a numeric
                            // product id, with its value as a whole-number quantity. Each pair
                            // needs an "=", because split[1] is read. A non-numeric key or
                            // quantity throws from toInt().
                            var cena: Double = 0.0
                            var natakar: String = "NI"
                            var miza: String = "NI"
                            for (parse: String in parti) {
                                val split: List<String> = parse.split("=")
                                if (split[0] == "natakar") {
                                    natakar = split[1]
                                } else if (split[0] == "miza") {
                                    miza = split[1]
                                } else if (split[0] != "user" && split[0] != "invoiceNR") {
                                    // The line total is computed in tenths: unit price from
                                    // Utils.JSONpolje times quantity times 10. For price 1.25 and
                                    // quantity 3 that is 37.5. roundToInt gives 38, and dividing
                                    // by 10.0 leaves 3.8, so each line is rounded to one decimal
                                    // before it is added to cena.
                                    val zmnozek: Double = Utils.JSONpolje(
                                                this@FullscreenActivity,
                                                split[0].toInt(),
                                                "cena"
                                            ).toString().toDouble() *
                                            split[1].toInt() * 10.0

                                    val cena_z_dd = zmnozek.roundToInt() / 10.0
                                    // The line starts as quantity, "X " and the product's opis
                                    // field, for example "2X Kava". The padding loop below then
                                    // pushes the price to the right.
                                    var vrstica = split[1] + "X " + Utils.JSONpolje(
                                        this@FullscreenActivity,
                                        split[0].toInt(),
                                        "opis"
                                    )

                                    // pad with dots so the price lines up on a 32-character line
                                    // The 5 reserves room for a price such as "12.5€". Example:
                                    // "2X Kava" is 7 characters, so 32 − 7 − 5 = 20 dots are
                                    // added. When the text is longer than 27 characters the range
                                    // is empty and no dots are added.
                                    for (nn in 1..(32 - vrstica.length - 5)) {
                                        vrstica += "."
                                    }

                                    // Double.toString decides the printed form, so a whole amount
                                    // prints as "3.0€" and a rounded one as "3.8€".
                                    vrstica += cena_z_dd.toString() + "€"
                                    Log.d(
                                        "Janez",
                                        split[1] + "X " + Utils.JSONpolje(
                                            this@FullscreenActivity,
                                            split[0].toInt(),
                                            "opis"
                                        )
                                    )
                                    // cena adds up the already rounded line amounts, so the total
                                    // agrees with the printed lines.
                                    cena += cena_z_dd

                                    // Products whose kategorija field equals "1" print in bold,
                                    // and all others print plain. convert runs after the padding,
                                    // and each of its swaps keeps the text length, so the dots
                                    // stay aligned.
                                    if (Utils.JSONpolje(
                                            this@FullscreenActivity,
                                            split[0].toInt(),
                                            "kategorija"
                                        ) == "1"
                                    ) {
                                        list.add(
                                            TextPrintable.Builder()
                                                .setText(convert(vrstica))
                                                .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
                                                .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                                .setNewLinesAfter(razmik)
                                                .build()
                                        )
                                    } else {
                                        list.add(
                                            TextPrintable.Builder()
                                                .setText(convert(vrstica))
                                                .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                                .setNewLinesAfter(razmik)
                                                .build()
                                        )
                                    }
                                }
                            }

                            // The sum is rounded to tenths again because adding Doubles leaves
                            // binary error. 0.1 + 0.2 gives 0.30000000000000004; times 10 that
                            // rounds to 3, and 3 / 10.0 prints as 0.3.
                            list.add(
                                TextPrintable.Builder()
                                    .setText("ZNESEK: " + (cena * 10).roundToInt() / 10.0 + "€")
                                    .setLineSpacing(DefaultPrinter.LINE_SPACING_60)
                                    .setFontSize(DefaultPrinter.FONT_SIZE_LARGE)
                                    .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
                                    .setUnderlined(DefaultPrinter.UNDERLINED_MODE_ON)
                                    .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                    .setNewLinesAfter(razmik)
                                    .build()
                            )

                            // natakar and miza print as received, without convert, and only when
                            // the message carried them.
                            if (natakar != "NI") {
                                list.add(
                                    TextPrintable.Builder()
                                        .setText(natakar)
                                        .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                        .setNewLinesAfter(razmik)
                                        .build()
                                )
                            }
                            if (miza != "NI") {
                                list.add(
                                    TextPrintable.Builder()
                                        .setText(miza)
                                        .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
                                        .setCharacterCode(DefaultPrinter.CHARCODE_WEU)
                                        .setNewLinesAfter(razmik)
                                        .build()
                                )
                            }

                            // The footer turns backslash-n pairs into line breaks the same way the
                            // header does.
                            list.add(
                                TextPrintable.Builder()
                                    .setText(
                                        Utils.preberi(
                                            "racunNoga",
                                            this@FullscreenActivity
                                        ).replace("\\n", "\n")
                                    )
                                    .setLineSpacing(DefaultPrinter.LINE_SPACING_30)
                                    .setUnderlined(DefaultPrinter.UNDERLINED_MODE_ON)
                                    .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                    .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                                    .setNewLinesAfter(razmikVelik)
                                    .build()
                            )

                            // An empty text entry adds only its razmikVelik new lines, so blank
                            // paper follows the footer.
                            list.add(
                                TextPrintable.Builder()
                                    .setText("")
                                    .setLineSpacing(DefaultPrinter.LINE_SPACING_60)
                                    .setUnderlined(DefaultPrinter.UNDERLINED_MODE_ON)
                                    .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                    .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                                    .setNewLinesAfter(razmikVelik)
                                    .build()
                            )


                            // The whole list is logged and then handed to Printooth.printer(). Any
                            // exception thrown while sending is logged and not rethrown, so the
                            // page goes on working.
                            try {
                                Utils.writeLog(
                                    this@FullscreenActivity,
                                    "PRINT GENERATE - PRINT",
                                    list.toString()
                                )
                                Printooth.printer().print(list)
                            } catch (e: Throwable) {
                                Utils.writeLog(this@FullscreenActivity, "PRINT GENERATE", "ERROR: " + e)
                                Log.e("Janez", "NAPAKA IZPISA: " + e)
                            }
                        } else {
                            // toast is the Context extension at the end of this file.
                            this@FullscreenActivity.toast("NI POVEZAVE!")
                        }
                    }
                    return true
                }
            }

            // The first load posts user, token and app version. The refresh paths post only user
            // and token, and send them to Utils.sitePath.
            val data: String =
                "user=" + Utils.preberi("username", this) + "&token=" + Utils.preberi(
                    "token",
                    this
                ) + "&version=" + Utils.verzija
            // postUrl sends the data as a POST body, so user and token are not placed in the query
            // string.
            webPage.postUrl("https://blagajna.example", data.toByteArray())

            // Taps on in-page links act as app commands. ACTION_DOWN records the time and
            // ACTION_UP measures the press. Only link hits shorter than 500 ms are acted
            // on, so a long press on a link runs no command.
            webPage.setOnTouchListener(@SuppressLint("ClickableViewAccessibility")
            View.OnTouchListener { v, event ->
                Log.d("Janez", "TOUCH!")
                if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
                    startClickTime = Calendar.getInstance().getTimeInMillis()
                }
                // On ACTION_UP the WebView's hit test describes what was under the finger. Only
                // SRC_ANCHOR_TYPE, a link with a non-script target, goes on to the command checks.
                if ((event.getAction() == MotionEvent.ACTION_UP)) {
                    val clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime
                    val hr: HitTestResult = (v as WebView).getHitTestResult()

                    Log.d("Janez", "TYPE: " + hr.getType())

                    Log.d(
                        "Janez",
                        "getExtra2 = " + hr.getExtra() + "\t\t Type=" + hr.getType() + " Event=" + event
                    )
                    Log.d("Janez", "CLICK TIME: " + clickDuration)

                    if (hr.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
                        // Only presses shorter than 500 ms count. 499 ms runs the command and 500
                        // does not.
                        if (clickDuration < 500) {
                            Log.d("Janez", "CLICK TIME: " + clickDuration)
                            Log.d(
                                "Janez",
                                "getExtra3 = " + hr.getExtra() + "\t\t Type=" + hr.getType() + " Event=" + event
                            )
                            // Commands are matched by substring in this order, and the first match
                            // wins. A target holding both "#osvezi" and "#odjava" only refreshes.
                            if (hr.getExtra()!!.contains("#osvezi")) {
                                Log.d("Janez", "REFRESH!")
                                // A refresh clears the cache, posts user and token to
                                // Utils.sitePath without the version field, and fetches product
                                // data again. The osvezi menu item does exactly the same.
                                webPage.clearCache(true)
                                val data: String =
                                    "user=" + Utils.preberi("username", this) + "&token=" + Utils.preberi(
                                        "token",
                                        this
                                    )
                                webPage.postUrl(Utils.sitePath, data.toByteArray())
                                pridobiPodatke()
                            } else if (hr.getExtra()!!.contains("#odjava")) {
                                // Logout asks first. Only DA clears stored values, writes "NI" as
                                // the username so the next start goes to Login, and finishes this
                                // activity. NE only closes the dialog.
                                val builder = android.app.AlertDialog.Builder(this)

                                with(builder) {
                                    setTitle("ODJAVA")
                                    setMessage("Ste prepričani, da se želite odjaviti?")

                                    // add the buttons
                                    setPositiveButton(
                                        "DA",
                                        DialogInterface.OnClickListener { dialog, id ->
                                            Utils.pocistiVsaPolja(this@FullscreenActivity)
                                            Utils.vnesi(
                                                "username",
                                                "NI",
                                                this@FullscreenActivity
                                            )
                                            val intent: Intent =
                                                Intent(this@FullscreenActivity, Login::class.java)
                                            startActivity(intent)
                                            finish()
                                        })
                                    setNegativeButton("NE",
                                        DialogInterface.OnClickListener { dialog, id ->
                                            // User cancelled the dialog
                                        })
                                }
// Create the AlertDialog
                                val dialog: android.app.AlertDialog = builder.create()
                                dialog.show()
                            } else if (hr.getExtra()!!.contains("#nastavi")) {
                                // Any paired printer is forgotten before the scan screen opens, so
                                // a printer chosen there always replaces the old one. The result
                                // returns to onActivityResult with code 115.
                                if (Printooth.hasPairedPrinter()) {
                                    Log.d("Janez", "Unpair printer!")
                                    Printooth.removeCurrentPrinter()
                                }
                                startActivityForResult(
                                    Intent(
                                        this@FullscreenActivity,
                                        ScanningActivity::class.java
                                    ), 115
                                )
                            } else if (hr.getExtra()!!.contains("#razmak")) {
                                // Stores "DA" for VEČJI or "NI" for NORMALEN under "razmak". The
                                // print code reads that value each time it builds a bill, so the
                                // choice applies from the next print on.
                                val builder = android.app.AlertDialog.Builder(this)

                                with(builder) {
                                    setTitle("NASTAVI RAZMAK")
                                    setMessage("KAKŠEN RAZMAK NAJ NASTAVIM?")

                                    // add the buttons
                                    setPositiveButton(
                                        "VEČJI",
                                        DialogInterface.OnClickListener { dialog, id ->
                                            Utils.vnesi("razmak", "DA", this@FullscreenActivity)
                                        })
                                    setNegativeButton(
                                        "NORMALEN",
                                        DialogInterface.OnClickListener { dialog, id ->
                                            Utils.vnesi("razmak", "NI", this@FullscreenActivity)
                                        })
                                }
// Create the AlertDialog
                                val dialog: android.app.AlertDialog = builder.create()
                                dialog.show()
                            }else if (hr.getExtra()!!.contains("#diagnostika")) {
                                // Opens the diagnostic screen and finishes this one, so coming
                                // back needs a new start of this activity.
                                startActivity(Intent(this@FullscreenActivity, diagnostic::class.java))
                                finish()
                            }
                        }
                    }
                }

                // Returning false leaves the event unconsumed. The WebView therefore still handles
                // every touch, including following the tapped link after a command has run.
                return@OnTouchListener false
            })

            // When a page fails to load, loading is stopped, the view is blanked, and a dialog
            // offers a retry or closing the activity.
            webPage.setWebViewClient(object : WebViewClient() {
                public override fun onReceivedError(
                    webView: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {


                    //Handle the error
                    try {
                        // Any exception from stopLoading is ignored so the rest of the error
                        // handling still runs.
                        webView.stopLoading();
                    } catch (e: Exception) {
                    }
                    webView.canGoBack();
                    // about:blank replaces the browser's own error page behind the dialog.
                    webView.loadUrl("about:blank");
                    val alertDialog = AlertDialog.Builder(this@FullscreenActivity).create();
                    alertDialog.setTitle("NI POVEZAVE");
                    alertDialog.setMessage("NE MOREM SE POVEZATI S STREŽNIKOM..");
                    // A retry finishes this activity and starts it again with the same Intent.
                    // onCreate then reruns the login check, the data fetch and the page post from
                    // the start.
                    alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        "POSKUSI PONOVNO",
                        DialogInterface.OnClickListener { dialog, which ->
                            finish()
                            startActivity(getIntent())
                        })
                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        "ZAPRI",
                        DialogInterface.OnClickListener { dialog, which ->
                            finish()
                        })
                    // If show() throws, the error is ignored and no dialog appears.
                    try {
                        alertDialog.show()
                    } catch (e: Throwable) {
                    }


                    super.onReceivedError(webView, errorCode, description, failingUrl)

                }
            });


            initView()
            // Only the logged-in branch reaches this line, so the Login branch never initialises
            // Printooth.
            Printooth.init(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Each request asks for a single permission, so grantResults[0] holds its whole answer.
        // The answer is only logged, and the activity runs the same way whether it was granted or
        // denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Janez", "REQUESTCODE = " + requestCode + " GRANTED")
            } else {
                Log.d("Janez", "REQUESTCODE = " + requestCode + " DENIED")
            }
        } else {
            Log.d("Janez", "REQUESTCODE = " + requestCode + " EMPTY")
        }

        // Once the BLUETOOTH_SCAN answer is in, granted or not, BLUETOOTH_CONNECT is requested if
        // it is still missing. A result for the second code ends the chain.
        if (requestCode == MY_PERMISSIONS_REQUEST_BLUETOOTH1) {
            Log.d("Janez", "My permission request sms received successfully")
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Permission is not granted
                requestPermissions(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_CONNECT
                    ),
                    MY_PERMISSIONS_REQUEST_BLUETOOTH2
                )
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Both scan launches use code 115, and the result is only logged. initPrinting and
        // Printooth.init run after every result, whatever its code or outcome, so a cancelled scan
        // still tries to attach the callback.
        if (requestCode == 115) {
            if (resultCode == RESULT_OK) {
                Log.d("Janez", "Printer ready")
            }
        }

        initPrinting()
        Printooth.init(this)
    }



    /**
     * Attaches this activity as the PrintingCallback of Printooth.printer() when a printer is
     * paired. With none paired, printing keeps its earlier value. The write log records each step,
     * so a failed attach can be traced.
     */
    private fun initPrinting() {
        Utils.writeLog(this@FullscreenActivity, "FUN INITPRINTING", "STARTED")
        if (Printooth.hasPairedPrinter()) {
            Utils.writeLog(this@FullscreenActivity, "FUN INITPRINTING", "HAS PAIRED PRINTER")
            printing = Printooth.printer()
            Utils.writeLog(this@FullscreenActivity, "FUN INITPRINTING", printing.toString())

            if (printing != null) {
                Utils.writeLog(this@FullscreenActivity, "FUN INITPRINTING", "SUCCESS!")
                printing!!.printingCallback = this
            }
        }
    }


    /**
     * Posts the organizacija value to izdelki.php under Utils.APIpath and passes the response
     * string to Utils.vnesi under the key "JSON". The request goes through the shared Volley
     * queue, so the method returns at once and the listeners run later on the main thread. A
     * failure is only logged.
     */
    private fun pridobiPodatke() {

        // Both !! operators throw if the singleton or its queue is null.
        val queue = VolleySingleton.instance!!.getRequestQueue()!!
        val url = Utils.APIpath + "izdelki.php"
        Log.d("Janez", "URL: " + url)
        val requestBody: String = "organizacija=" + Utils.preberi("organizacija", this)

        // Request a string response from the provided URL.
        val stringRequest = object : StringRequest(
                Request.Method.POST, url,
                { response ->
                    try {
                        Log.d("Janez", "PODATKI2: " + response)
                        // Any exception thrown while storing the response is caught and logged, so
                        // a bad response does not end the activity.
                        Utils.vnesi("JSON", response, this)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        Log.d("Janez", "NO GO!")
                    }
                },
                { volleyError ->
                    Log.d("Janez", "Neuspešno pošiljnaje zahteve za vrata preko interneta: " + volleyError)
                }
        ) {
            // getBody is overridden because a plain StringRequest without params sends no body.
            // The form text is encoded in the platform default charset.
            override fun getBody(): ByteArray {
                return requestBody.toByteArray(Charset.defaultCharset())
            }
        }

        Log.d("Janez", stringRequest.toString())

        // The arguments are Volley's default initial timeout, retry count and backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Adding the request to the queue is what sends it.
        queue.add(stringRequest)

    }

    /**
     * Returning true lets the inflated menu be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.fullscreen, menu)
        return true
    }

    /**
     * The menu items mirror the link commands: tiskalniki matches #nastavi, osvezi matches
     * #osvezi, nastavitve matches #razmak and odjava matches #odjava. True is returned for any
     * item, including ids not listed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.getItemId()) {
            R.id.tiskalniki -> {
                if (Printooth.hasPairedPrinter()) {
                    Printooth.removeCurrentPrinter()
                }
                startActivityForResult(Intent(this, ScanningActivity::class.java), 115)
            }
            R.id.osvezi -> {
                webPage.clearCache(true)
                val data: String =
                        "user=" + Utils.preberi("username", this) + "&token=" + Utils.preberi("token", this)
                webPage.postUrl(Utils.sitePath, data.toByteArray())
                pridobiPodatke()
            }
            R.id.nastavitve -> {
                val builder = android.app.AlertDialog.Builder(this)

                with(builder) {
                    setTitle("NASTAVI RAZMAK")
                    setMessage("KAKŠEN RAZMAK NAJ NASTAVIM?")

                    // add the buttons
                    setPositiveButton("VEČJI",
                            DialogInterface.OnClickListener { dialog, id ->
                                Utils.vnesi("razmak", "DA", this@FullscreenActivity)
                            })
                    setNegativeButton("NORMALEN",
                            DialogInterface.OnClickListener { dialog, id ->
                                Utils.vnesi("razmak", "NI", this@FullscreenActivity)
                            })
                }
// Create the AlertDialog
                val dialog: android.app.AlertDialog = builder.create()
                dialog.show()
            }
            R.id.odjava -> {
                val builder = android.app.AlertDialog.Builder(this)

                with(builder) {
                    setTitle("ODJAVA")
                    setMessage("Ste prepričani, da se želite odjaviti?")

                    // add the buttons
                    setPositiveButton("DA",
                            DialogInterface.OnClickListener { dialog, id ->
                                Utils.pocistiVsaPolja(this@FullscreenActivity)
                                Utils.vnesi("username", "NI", this@FullscreenActivity)
                                val intent: Intent = Intent(this@FullscreenActivity, Login::class.java)
                                startActivity(intent)
                                finish()
                            })
                    setNegativeButton("NE",
                            DialogInterface.OnClickListener { dialog, id ->
                                // User cancelled the dialog
                            })
                }
// Create the AlertDialog
                val dialog: android.app.AlertDialog = builder.create()
                dialog.show()
            }

        }

        return true;
    }




    /**
     * The ?. call does nothing while printing is null. onCreate calls this before any scan result
     * exists, so there the callback is still unset.
     */
    private fun initView() {
        printing?.printingCallback = this
    }

    /**
     * The PrintingCallback methods below each log and write to Utils.writeLog. All except
     * disconnected also show a toast. connectionFailed, disconnected and onError also write the
     * END line that closes the block opened by the print handler.
     */
    override fun connectingWithPrinter() {
        Toast.makeText(this, "Povezujem tiskalnik", Toast.LENGTH_LONG).show()
        Log.d("Janez", "connectingWithPrinter")
        Utils.writeLog(this@FullscreenActivity, "PRINTING ACTION", "CONNECTING")
    }

    override fun connectionFailed(error: String) {
        Toast.makeText(this, "Napaka: " + error, Toast.LENGTH_SHORT).show()
        Log.d("Janez", "connectionFailed: " + error)
        Utils.writeLog(this@FullscreenActivity, "PRINTING ACTION", "CONNECTINON FAILED: " + error)
        Utils.writeLog(this@FullscreenActivity, "PRINT GENERATE - END", "*************************************************************")

    }

    override fun disconnected() {
        Log.d("Janez", "disconnected")
        Utils.writeLog(this@FullscreenActivity, "PRINTING ACTION", "DISCONNECTED")
        Utils.writeLog(this@FullscreenActivity, "PRINT GENERATE - END", "*************************************************************")

    }

    override fun onError(error: String) {
        Toast.makeText(this, "NAPAKA: " + error, Toast.LENGTH_SHORT).show()
        Log.d("Janez", "onError: " + error)
        Utils.writeLog(this@FullscreenActivity, "PRINTING ACTION", "ERROR: " + error)
        Utils.writeLog(this@FullscreenActivity, "PRINT GENERATE - END", "*************************************************************")

    }

    override fun onMessage(message: String) {
        Toast.makeText(this, "Sporocilo: " + message, Toast.LENGTH_SHORT).show()
        Log.d("Janez", "onMessage: " + message)
        Utils.writeLog(this@FullscreenActivity, "PRINTING ACTION", "MESSAGE: " + message)
    }

    /**
     * A success writes no END line.
     */
    override fun printingOrderSentSuccessfully() {
        Toast.makeText(this, "Uspešno poslano na tiskalnik", Toast.LENGTH_SHORT).show()
        Log.d("Janez", "printingOrderSentSuccessfully")
        Utils.writeLog(this@FullscreenActivity, "PRINTING ACTION", "SUCCESSFULL PRINT")
    }


    /**
     * Replaces only č, š, ž and their capitals with plain letters, so "Čaj" becomes "Caj". Other
     * accented letters pass through unchanged. Each swap keeps the length the padding was computed
     * for.
     */
    fun convert(text: String): String {
        return text.replace("č", "c").replace("Č", "C").replace("š", "s").replace("Š", "S").replace("ž", "z").replace("Ž", "Z")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // finishAffinity closes this activity together with the activities below it in the task
        // that share its affinity, so Back does not return to Login or an earlier screen.
        finishAffinity();
    }

}

/**
 * Extension on any Context. The toast is shown with the application context and is always short.
 */
fun Context.toast(message: String) {
    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
}
