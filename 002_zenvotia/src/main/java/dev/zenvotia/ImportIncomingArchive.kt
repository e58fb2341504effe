/*
 * Imports an archive uri through MainActivity.importArchive, then clears the activity's pending
 * import.
 */
package dev.zenvotia

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun importIncomingArchive(
    incoming: Uri?,
    activity: MainActivity,
    context: Context,
    notice: MutableState<MainActivity.Notice?>,
    busy: MutableState<Boolean>,
    screen: MutableState<MainActivity.Screen>,
    apps: MutableState<List<ApkInfo>>,
) {
    // A null uri returns at once, and pendingImport is left as it was.
    val uri = incoming ?: return
    MainActivity.importArchive(context, activity, notice, busy, screen, apps, uri)
    // This runs only after importArchive returns, so a throw there leaves pendingImport set.
    activity.pendingImport = null
}
