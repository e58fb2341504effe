/*
 * Renders one lazy-grid cell for the app at the given index as a 92 dp box holding a LauncherTile,
 * which is marked running when the app's path equals the running path and gets launch and menu
 * callbacks bound to that app.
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

class HomeScreenAppItem(
    private val items: List<ApkInfo>,
    private val running: String?,
    private val onLaunch: (ApkInfo) -> Unit,
    private val onMenu: (ApkInfo, Rect) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val app = items[index]

        Box(
            modifier = Modifier
                .height(92.dp),
            contentAlignment = Alignment.TopStart
        ) {
            LauncherTile(
                app = app,
                isRunning = running == app.path,
                onLaunch = remember(onLaunch, app) { HomeScreenLaunchAction(onLaunch, app) },
                onMenu = remember(onMenu, app) { HomeScreenMenuAction(onMenu, app) }
            )
        }
    }
}
