/*
 * Shows a login screen, decides whether the device is a tablet or a phone from its screen
 * diagonal, and sends the entered credentials as a form POST to login.php through a Volley queue.
 * The device type is stored in shared preferences through Utils.vnesi before anything reads it
 * back with Utils.tablica, because it sets both the screen title and the vrsta value sent to the
 * server. When the server reports no error, the session fields from the reply are stored and
 * FullscreenActivity is started; otherwise a toast reports the failure.
 */
package net.garlalor.blagajna

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.Charset

class Login : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        Toast.makeText(this,"TEST LOGIN MASK", Toast.LENGTH_SHORT).show()
        // ADJUST_PAN moves the window so the focused field stays visible instead of resizing the
        // layout when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        val displayMetrics = DisplayMetrics()
        // The metrics give the pixel size and the dots per inch on each axis, which the inch sizes
        // below use.
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        //navabar edit color
        window.navigationBarColor = getColor(R.color.black)

        // screen diagonal in inches decides between tablet and phone
        val yInches= displayMetrics.heightPixels/displayMetrics.ydpi;
        // Each size is pixels divided by dots per inch on that axis. For example, 1080 px at 480
        // xdpi gives 2.25 inches, and 1920 px at 480 ydpi gives 4.0 inches.
        val xInches= displayMetrics.widthPixels/displayMetrics.xdpi;
        // Continuing the example, sqrt(2.25² + 4.0²) = sqrt(21.06) ≈ 4.59, which is below the 7.0
        // threshold, so that device counts as a phone.
        val diagonalInches = Math.sqrt((xInches*xInches + yInches*yInches).toDouble())
        // A diagonal of 7.0 inches or more counts as a tablet, and only phones are locked to
        // portrait.
        if (diagonalInches>=7.0) {
            Utils.vnesi("tipNaprave", "tablica", this)
        } else {
            // Smartphone
            Utils.vnesi("tipNaprave", "telefon", this)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }


        // This reads back the value stored just above, so the title follows the diagonal test.
        if (!Utils.tablica(this)) {
            //NE TABLICA --> je telefon ali scanner
            findViewById<TextView>(R.id.loginTitle).text = "PRIJAVA STREŽBE"
        } else {
            //JE TABLICA
            findViewById<TextView>(R.id.loginTitle).text = "ŠANK PRIJAVA"
        }


        // JavaScript is enabled for the bundled asset page this WebView loads.
        findViewById<WebView>(R.id.webViewLogin).settings.javaScriptEnabled = true
        val url = "file:///android_asset/index2.html";
        findViewById<WebView>(R.id.webViewLogin) .loadUrl(url)

        // Both fields are read when the button is clicked, and empty strings are sent as they are.
        findViewById<Button>(R.id.loginButton).setOnClickListener{
            Log.d("Tilen","Pritisnjen gumb")
            val uporabniskoIme = findViewById<EditText>(R.id.loginUser).text.toString()
            val geslo = findViewById<EditText>(R.id.loginPass).text.toString()
            loginAPI(uporabniskoIme,geslo)
        }
    }

    /**
     * Shows the spinner, queues one POST and returns at once. Every outcome handled by the
     * listeners below hides the spinner again.
     */
    private fun loginAPI(uporabnik: String, geslo:String) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Instantiate the RequestQueue.
        val queue = VolleySingleton.instance!!.getRequestQueue()!!

        // URL
        val url : String =Utils.APIpath +"login.php"

        // The server gets vrsta 0 from tablets and 1 from phones.
        var tip:Int = 0
        if (!Utils.tablica(this)) {
            tip = 1
        }

        // The values are URL-encoded as UTF-8 so that an "&" or "=" in a password cannot split the
        // form fields. For example, "a&b" is sent as "a%26b".
        val postData = "username=${URLEncoder.encode(uporabnik, "UTF-8")}&password=${URLEncoder.encode(geslo, "UTF-8")}&vrsta=$tip"
        val stringReq: StringRequest =
            object : StringRequest(Request.Method.POST, url, Response.Listener<String>
            { response ->
                try {
                    // A response that is not JSON throws here, and the catch below ends the login
                    // as failed.
                    val obj = JSONObject(response)

                    Log.d("Tilen","PRIDOBLJENI PODATKI!")
                    // Fields are stored only when the server reports error false. A missing key
                    // throws, and the catch marks nobody as logged in.
                    if (!obj.getBoolean("error")) {
                        Log.d("Tilen","1")
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                        //JE OK
                        Log.d("Tilen","2")
                        // Every getString throws when its key is missing. Keys stored before that
                        // point stay stored, because the catch only overwrites username.
                        Utils.vnesi("uporabnik",obj.getString("uporabnik"),this)
                        Log.d("Tilen","3")
                        Utils.vnesi("username",obj.getString("username"),this)
                        Log.d("Tilen","4")
                        Utils.vnesi("token",obj.getString("token"),this)
                        Log.d("Tilen","5")
                        Utils.vnesi("organizacija",obj.getString("organizacija"),this)
                        Log.d("Tilen","6")
                        Utils.vnesi("nazivOrganizacije",obj.getString("nazivOrganizacije"),this)
                        Log.d("Tilen","7")
                        Utils.vnesi("racunGlava",obj.getString("racunGlava"),this)
                        Log.d("Tilen","8")
                        Utils.vnesi("racunNoga",obj.getString("racunNoga"),this)
                        Utils.vnesi("racunNaslov",obj.getString("racunNaslov"),this)

                        Log.d("Tilen", "Starting FullScreen Activity")

                        // Writes a success line with the organisation and user to logs.txt.
                        Utils.writeLog(this,"LOGIN SUCCESS", obj.getString("organizacija")+" - "+obj.getString("uporabnik"))
                        val myIntent = Intent(this, FullscreenActivity::class.java)
                        // finish is not called, so Login stays below the new activity in the task.
                        this.startActivity(myIntent)

                    } else {
                        //TOAST prijava ni uspela
                       toast("PRIJAVA NI USPELA");
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }

                } catch (e: Throwable) {
                    e.printStackTrace()
                    // "NI" is also the value preberi returns for a missing key, so a failed reply
                    // looks the same as a username that was never stored.
                    Utils.vnesi("username", "NI", this)
                    toast("PRIJAVA NI USPELA")
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            }, Response.ErrorListener
            { error ->
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // A network or HTTP error only hides the spinner and logs the error; the user sees
                // no toast.
                Log.d("Tilen", "Neuspešno pošiljnaje zahteve za vrata preko interneta: $error");
            }
            ) {
                // The body is plain ASCII after URL-encoding, so the default charset produces the
                // same bytes as UTF-8 would.
                override fun getBody(): ByteArray {
                    return postData.toByteArray(Charset.defaultCharset())
                }

            }

        Log.d("Tilen",stringReq.toString())

        // With the default policy a timed-out request is sent again, so the server can get the
        // same login POST more than once.
        stringReq.setRetryPolicy(
            DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        queue.add(stringReq)

    }

    /**
     * finishAffinity closes this activity and the ones below it in the task, so Back leaves the
     * app instead of going to an earlier screen.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

}
