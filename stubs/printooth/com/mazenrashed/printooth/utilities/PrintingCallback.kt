// Stand-in for the Printooth library: the printing events, on the main thread.
package com.mazenrashed.printooth.utilities

interface PrintingCallback {
    fun connectingWithPrinter()
    fun connectionFailed(error: String)
    fun onError(error: String)
    fun onMessage(message: String)
    fun printingOrderSentSuccessfully()
    fun disconnected()
}
