/*
 * The external storage roots a guest's rewritten Environment calls return, inside GuestStorage.
 */
package dev.zenvotia

import java.io.File

/** Environment's storage roots as the guest sees them: inside GuestStorage. */
object GuestEnvironment {
    @JvmStatic
    fun getExternalStorageDirectory(): File = GuestStorage.root()

    @JvmStatic
    fun getExternalStoragePublicDirectory(type: String): File = File(GuestStorage.root(), type)
}
