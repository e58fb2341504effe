/*
 * The class loader guest code gets in place of DexClassLoader: the same loader over read-only files.
 */
package dev.zenvotia

import dalvik.system.DexClassLoader
import java.io.File

/**
 * Takes the place of a guest's DexClassLoader. Recent Android releases refuse to load writable dex
 * files through class loaders, so each file is made read-only first.
 */
class GuestDexClassLoader(
    dexPath: String,
    optimizedDirectory: String?,
    librarySearchPath: String?,
    parent: ClassLoader?,
) : DexClassLoader(readOnly(dexPath), optimizedDirectory, librarySearchPath, parent) {
    private companion object {
        fun readOnly(dexPath: String): String = dexPath.also { paths ->
            paths.split(File.pathSeparator).map(::File).filter { it.isFile && it.canWrite() }.forEach { it.setReadOnly() }
        }
    }
}
