/*
 * For a given extension, lazily yields the held files whose extension matches it
 * case-insensitively; the list is read only when the sequence is iterated.
 */
package com.galrebex

import java.io.File
import kotlin.sequences.Sequence

internal class ExtensionSequence(
    private val extracted: ArrayList<File>
) : Function1<String, Sequence<File>> {

    override fun invoke(ext: String): Sequence<File> {
        return extracted.asSequence().filter(ExtensionFilter(ext))
    }
}
