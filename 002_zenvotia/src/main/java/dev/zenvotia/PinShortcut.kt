/*
 * Runs Shortcuts.pin on the IO dispatcher, then, back on the caller's context, shows a notice if
 * it returned false.
 */
package dev.zenvotia

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pin the app to the home screen off the main thread, and
 *  report when the launcher does not support it */
internal suspend fun pinShortcut(
    context: Context,
    activity: MainActivity,
    app: ApkInfo,
    notice: MutableState<MainActivity.Notice?>,
) {
    val done = withContext(Dispatchers.IO) {
        Shortcuts.pin(activity, app)
    }
    // Only a false result sets the notice; success leaves the current notice unchanged.
    if (!done) {
        notice.value = MainActivity.Notice(
            context.getString(R.string.shortcut_title),
            context.getString(R.string.shortcut_unsupported),
        )
    }
}
