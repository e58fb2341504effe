/*
 * One app's tile on the Home and Apps grids: icon, running marker and label.
 */
package dev.zenvotia

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One app on a grid: icon and label; tap launches, long-press opens the menu at the tile's bounds. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LauncherTile(app: ApkInfo, isRunning: Boolean, onLaunch: () -> Unit, onMenu: (Rect) -> Unit) {
    // A one-slot array held by remember is changed in place, so storing new bounds on every layout
    // triggers no recomposition, and the long-press lambda reads the latest bounds.
    val bounds = remember { arrayOf(Rect.Zero) }
    // Bounds are measured before the padding modifier, so the rectangle handed to the menu covers
    // the whole tile including its 4 dp padding.
    Column(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { bounds[0] = it.boundsInRoot() }
            .combinedClickable(onClick = onLaunch, onLongClick = { onMenu(bounds[0]) })
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tile shows the label's first letter until the icon has decoded, or for good when
        // there is no icon path.
        AppIcon(app.iconPath, app.label, Modifier.size(52.dp))
        // The running app's marker.
        Box(Modifier.padding(top = 2.dp).width(20.dp).height(3.dp).background(if (isRunning) HoloBlue else HoloBlack))
        // Long labels wrap to at most two centred lines, and the rest is cut with an ellipsis.
        Text(
            app.label, color = HoloText, fontSize = 12.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
        )
    }
}
