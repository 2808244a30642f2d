// Stand-in for the Printooth library: a text with its ESC/POS modes, then its line feeds.
package com.mazenrashed.printooth.data.printable

import com.mazenrashed.printooth.data.printer.DefaultPrinter
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

class TextPrintable private constructor(private val builder: Builder) : Printable {
    override fun toBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        with(builder) {
            out.write(byteArrayOf(ESC, 'a'.code.toByte(), alignment.toByte()))
            out.write(byteArrayOf(GS, '!'.code.toByte(), fontSize.toByte()))
            out.write(byteArrayOf(ESC, 'E'.code.toByte(), emphasizedMode.toByte()))
            out.write(byteArrayOf(ESC, '-'.code.toByte(), underlined.toByte()))
            out.write(byteArrayOf(ESC, '3'.code.toByte(), lineSpacing.toByte()))
            out.write(byteArrayOf(ESC, 't'.code.toByte(), characterCode.toByte()))
            out.write(text.toByteArray(charset(characterCode)))
            repeat(newLinesAfter) { out.write(LF.toInt()) }
        }
        return out.toByteArray()
    }

    override fun toString(): String = "TextPrintable(" + builder.text + ")"

    class Builder {
        internal var text = ""
        internal var fontSize = DefaultPrinter.FONT_SIZE_NORMAL
        internal var lineSpacing = DefaultPrinter.LINE_SPACING_30
        internal var emphasizedMode = DefaultPrinter.EMPHASIZED_MODE_NORMAL
        internal var alignment = DefaultPrinter.ALIGNMENT_LEFT
        internal var characterCode = DefaultPrinter.CHARCODE_PC437
        internal var newLinesAfter = 0
        internal var underlined = DefaultPrinter.UNDERLINED_MODE_OFF

        fun setText(text: String) = apply { this.text = text }
        fun setFontSize(fontSize: Int) = apply { this.fontSize = fontSize }
        fun setLineSpacing(lineSpacing: Int) = apply { this.lineSpacing = lineSpacing }
        fun setEmphasizedMode(emphasizedMode: Int) = apply { this.emphasizedMode = emphasizedMode }
        fun setAlignment(alignment: Int) = apply { this.alignment = alignment }
        fun setCharacterCode(characterCode: Int) = apply { this.characterCode = characterCode }
        fun setNewLinesAfter(newLinesAfter: Int) = apply { this.newLinesAfter = newLinesAfter }
        fun setUnderlined(underlined: Int) = apply { this.underlined = underlined }
        fun build(): Printable = TextPrintable(this)
    }

    private companion object {
        const val ESC: Byte = 27
        const val GS: Byte = 29
        const val LF: Byte = 10

        /** The Java charset of each ESC t code page. */
        fun charset(characterCode: Int): Charset = Charset.forName(
            when (characterCode) {
                DefaultPrinter.CHARCODE_PC1252 -> "windows-1252"
                DefaultPrinter.CHARCODE_WEU -> "IBM850"
                else -> "IBM437"
            }
        )
    }
}
