package com.galrebex

import java.security.MessageDigest

object SecurityUtils {
    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, the form the developer signature is compared in.
     */
    fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("", transform = ByteHexFormatter)

    /**
     * Takes the same time wherever the first difference lies, so the comparison does not leak how
     * much of a guess was right.
     */
    fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}
