/*
 * A byte scan of a dex file for strings, so dexlib2 parses only the files that need rewriting.
 */
package dev.zenvotia

import java.io.File

/** A cheap byte scan of a dex file, done before dexlib2 parses it. */
internal object GuestDexScan {
    /** True when any of [strings] occurs in the file's bytes (dex keeps its strings as MUTF-8). */
    fun containsAny(file: File, strings: List<String>): Boolean {
        val text = String(file.readBytes(), Charsets.ISO_8859_1)
        return strings.any { text.contains(String(it.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)) }
    }
}
