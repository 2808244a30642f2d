package net.garlalor.blagajna

import android.content.Context
import android.widget.Toast

fun Context.toast(message: String) {
    // Uses the application context so the toast holds no reference to the calling activity.
    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
}
