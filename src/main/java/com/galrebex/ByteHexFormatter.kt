/*
 * Formats a byte as two lowercase hex digits; masking makes -1 give "ff".
 */
package com.galrebex

internal object ByteHexFormatter : Function1<Byte, CharSequence> {

    override fun invoke(byte: Byte): CharSequence {
        return String.format(
            "%02x",
            byte.toInt() and 0xff
        )
    }
}
