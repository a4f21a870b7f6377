/*
 * Turns one byte into two lowercase hex digits; the 0xFF mask makes -1 print as ff, not ffffffff.
 */
package com.galrebex

internal object AccountKeyByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte.toInt() and 0xFF)
}
