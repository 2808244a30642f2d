// Stand-in for the Printooth library: bytes sent to the printer as they are.
package com.mazenrashed.printooth.data.printable

class RawPrintable private constructor(private val bytes: ByteArray) : Printable {
    override fun toBytes(): ByteArray = bytes

    class Builder(private val bytes: ByteArray) {
        fun build(): Printable = RawPrintable(bytes)
    }
}
