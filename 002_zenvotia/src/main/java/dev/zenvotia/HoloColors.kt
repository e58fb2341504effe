/*
 * The colours of the launcher's dark Holo look.
 */
package dev.zenvotia

import androidx.compose.ui.graphics.Color

// The launcher's dark Holo palette.
val HoloBlack = Color(0xFF101214)
val HoloText = Color(0xFFF0F0F0)
val HoloDim = Color(0xFF9AA0A6)
val HoloBlue = Color(0xFF33B5E5)
