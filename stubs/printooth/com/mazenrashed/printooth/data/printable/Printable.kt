// Stand-in for the Printooth library: something that turns into ESC/POS bytes for the printer.
package com.mazenrashed.printooth.data.printable

interface Printable {
    fun toBytes(): ByteArray
}
