// Stand-in for the Printooth library: ESC/POS parameter values of a common receipt printer.
package com.mazenrashed.printooth.data.printer

object DefaultPrinter {
    /** GS ! n: character size. */
    const val FONT_SIZE_NORMAL = 0x00
    const val FONT_SIZE_LARGE = 0x11

    /** ESC 3 n: line spacing in dots. */
    const val LINE_SPACING_30 = 30
    const val LINE_SPACING_60 = 60

    /** ESC E n: emphasized (bold) mode. */
    const val EMPHASIZED_MODE_NORMAL = 0
    const val EMPHASIZED_MODE_BOLD = 1

    /** ESC a n: justification. */
    const val ALIGNMENT_LEFT = 0
    const val ALIGNMENT_CENTER = 1

    /** ESC t n: code page; WEU is PC850, Multilingual Latin I. */
    const val CHARCODE_PC437 = 0
    const val CHARCODE_WEU = 2
    const val CHARCODE_PC1252 = 16

    /** ESC - n: underline mode. */
    const val UNDERLINED_MODE_OFF = 0
    const val UNDERLINED_MODE_ON = 1
}
