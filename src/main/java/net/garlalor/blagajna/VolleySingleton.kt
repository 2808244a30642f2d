/*
 * Serves as the Application subclass and publishes itself through instance once the app starts. It
 * also hands out one lazily created Volley request queue for all callers.
 */
package net.garlalor.blagajna

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleySingleton : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    private var requestQueue: RequestQueue? = null
    fun getRequestQueue(): RequestQueue? {
        // The queue is created on first use with the application context, so it does not hold a
        // reference to any activity.
        return requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }
    }

    fun <I> addToRequestQueue(request: Request<I>) {
        // Every request added through this method shares the same tag.
        request.tag = TAG
        getRequestQueue()?.add(request)
    }

    companion object {
        private val TAG = "VolleySingleton"
        /**
         * Reads of instance are synchronized. The setter is private, so only onCreate assigns it.
         */
        @get:Synchronized
        var instance: VolleySingleton? = null
            private set
    }
}
