package kotlinx.android.synthetic.main.activity_fullscreen

import android.app.Activity
import android.webkit.WebView
import net.garlalor.blagajna.R

// What the Kotlin Android Extensions plugin generated for activity_fullscreen.xml, which no
// longer exists: the layout's views as properties of the activity that shows it.
val Activity.webPage: WebView
    get() = findViewById(R.id.webPage)
