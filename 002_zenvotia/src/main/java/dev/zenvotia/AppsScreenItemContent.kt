/*
 * Renders one app tile per grid cell: the index picks the app, which is shown in a 92 dp box and
 * flagged running when its path equals running. Launch and menu callbacks are bound to that app
 * before reaching LauncherTile.
 */
package dev.zenvotia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

/**
 * LazyGridScope.items content lambda.
 */
internal class AppsScreenItemContent(
    private val items: List<ApkInfo>,
    private val running: String?,
    private val onLaunch: (ApkInfo) -> Unit,
    private val onMenu: (ApkInfo, Rect) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, itemIndex: Int) {
        val app = items[itemIndex]
        Box(modifier = Modifier.height(92.dp), contentAlignment = Alignment.TopStart) {
            val isRunning = running == app.path
            // Remembered per callback and app, so the lambda is recreated only when either
            // changes.
            val launchApp = remember(onLaunch, app) {
                { onLaunch(app) }
            }
            val openMenu = remember(onMenu, app) {
                { bounds: Rect -> onMenu(app, bounds) }
            }
            LauncherTile(app, isRunning, launchApp, openMenu)
        }
    }
}
