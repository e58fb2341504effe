/*
 * The display rotation and orientation a guest reads, as the host's landscape screen gives them.
 */
package dev.zenvotia

import android.view.Display
import android.view.Surface

/** Display rotation for the guest: the host runs it in landscape, so a landscape panel reports no rotation. */
object GuestDisplay {
    @JvmStatic
    fun getRotation(display: Display): Int =
        if (display.rotation == Surface.ROTATION_270) Surface.ROTATION_270 else Surface.ROTATION_0

    @JvmStatic
    fun getOrientation(display: Display): Int = getRotation(display)
}
