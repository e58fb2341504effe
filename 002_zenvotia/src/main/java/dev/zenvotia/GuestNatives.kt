/*
 * Native library loading and direct buffers for guest code, which GuestDex's rewrite calls.
 */
package dev.zenvotia

import java.io.File
import java.nio.ByteBuffer

/** Native loading and direct buffers for guest code (GuestDex redirects System.load and ByteBuffer.allocateDirect here). */
object GuestNatives {
    /** The folder the running guest's native libraries were extracted to. */
    @Volatile
    var directory: File? = null

    /** Loads a library by path; a path into the guest's original install maps to the extracted copy. */
    @JvmStatic
    fun load(path: String) {
        val extracted = directory?.let { File(it, File(path).name) }
        System.load(if (!File(path).isFile && extracted?.isFile == true) extracted.absolutePath else path)
    }

    @JvmStatic
    fun allocateDirect(capacity: Int): ByteBuffer = ByteBuffer.allocateDirect(capacity)
}
