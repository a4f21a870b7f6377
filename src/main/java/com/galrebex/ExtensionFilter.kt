/*
 * Predicate matching files whose extension equals the given one, ignoring case.
 */
package com.galrebex

import java.io.File

internal class ExtensionFilter(
    private val ext: String
) : Function1<File, Boolean> {

    override fun invoke(file: File): Boolean {
        return file.extension.equals(ext, true)
    }
}
