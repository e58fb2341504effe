/*
 * An app's icon on a tile, decoded off the main thread from the file the import extracted.
 */
package dev.zenvotia

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An app's icon from its extracted file; the label's first letter on a tile while there is none. */
@Composable
fun AppIcon(iconPath: String?, label: String, modifier: Modifier = Modifier) {
    val icon by produceState<ImageBitmap?>(null, iconPath) {
        value = withContext(Dispatchers.IO) { decodeApkIcon(iconPath) }
    }
    val bitmap = icon
    if (bitmap != null) {
        Image(bitmap, label, modifier)
    } else {
        Box(modifier.background(HoloBlue, RoundedCornerShape(12)), contentAlignment = Alignment.Center) {
            Text(label.take(1).uppercase(), color = HoloText, fontSize = 28.sp)
        }
    }
}
