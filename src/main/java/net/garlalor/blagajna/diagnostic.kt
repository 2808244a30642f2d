/*
 * A diagnostic screen that first appends its own start line to the log file and then shows the
 * whole log. The back button opens FullscreenActivity and closes this screen, and the clear button
 * deletes the log file and empties the view.
 */
package net.garlalor.blagajna

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import net.garlalor.blagajna.databinding.ActivityDiagnosticBinding

class diagnostic : AppCompatActivity() {
    private lateinit var binding: ActivityDiagnosticBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostic)

        // Writing a line first makes sure logs.txt exists, so readLog on the next line does not
        // throw.
        Utils.writeLog(this, "DIAGNOSTIC","SCREEN STARTED")
        findViewById<TextView>(R.id.logView).text = Utils.readLog(this)

        findViewById<Button>(R.id.buttonBack).setOnClickListener{
            startActivity(Intent(this, FullscreenActivity::class.java))
            finish()
        }

        findViewById<Button>(R.id.buttonClear).setOnClickListener{
            Utils.deleteLog(this)
            // After a clear, logs.txt does not exist again until the next writeLog call.
            findViewById<TextView>(R.id.logView).text = ""
        }
    }
}
