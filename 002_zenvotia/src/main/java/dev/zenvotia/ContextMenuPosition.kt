/*
 * Places a popup using the anchor rectangle passed to the constructor, not the anchorBounds the
 * framework supplies. The popup stays at least 8 px inside every window edge.
 */
package dev.zenvotia

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Drop below the anchor, flipping above when it sits near the bottom edge. */
internal class ContextMenuPosition(private val anchor: Rect) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize,
        layoutDirection: LayoutDirection, popupContentSize: IntSize,
    ): IntOffset {
        val margin = 8
        val gap = 6
        // Example: window height 1000, popup height 300, anchor bottom 800. That gives y = 806,
        // and 1106 > 992, so the popup flips to anchor.top − 306.
        var y = anchor.bottom.roundToInt() + gap
        if (y + popupContentSize.height > windowSize.height - margin) {
            y = anchor.top.roundToInt() - popupContentSize.height - gap
        }
        // coerceAtLeast keeps the range non-empty when the popup is wider than the window, because
        // coerceIn throws when max < min.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
        val x = anchor.left.roundToInt().coerceIn(margin, maxX)
        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(margin)
        // This clamp also pulls a flipped y that would go above the top back to the margin.
        return IntOffset(x, y.coerceIn(margin, maxY))
    }
}
