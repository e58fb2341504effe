/*
 * Binds one app to a menu callback; invoking it forwards the given anchor rectangle with that app.
 */
package dev.zenvotia

import androidx.compose.ui.geometry.Rect

/**
 * Tile callback: open the app menu at the given anchor.
 */
internal class HomeScreenMenuAction(
    private val onMenu: (ApkInfo, Rect) -> Unit,
    private val app: ApkInfo,
) : (Rect) -> Unit {
    override fun invoke(anchor: Rect) {
        onMenu(app, anchor)
    }
}
