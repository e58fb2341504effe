/*
 * Decodes an icon file into a Compose ImageBitmap, returning null for a null path or a failed
 * decode.
 */
package dev.zenvotia

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun decodeApkIcon(iconPath: String?): androidx.compose.ui.graphics.ImageBitmap? {
    if (iconPath == null) return null
    return runCatching { BitmapFactory.decodeFile(iconPath) }
        .getOrNull()
        ?.asImageBitmap()
}
