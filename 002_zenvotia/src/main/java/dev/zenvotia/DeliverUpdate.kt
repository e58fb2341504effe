/*
 * Downloads an update and hands it to the system's installer, once the install permission is given.
 */
package dev.zenvotia

import android.content.Context
import androidx.compose.runtime.MutableState

/** Downloads [update] with progress and hands it to the installer, asking for the install permission first. */
internal suspend fun deliverUpdate(
    activity: MainActivity,
    context: Context,
    updateDownload: MutableState<Int?>,
    notice: MutableState<MainActivity.Notice?>,
    pendingInstall: MutableState<Updates.Update?>,
    updateOffer: MutableState<Updates.Update?>,
    update: Updates.Update,
) {
    if (!Updates.enabled) return
    if (!Updates.canInstall(context)) {
        pendingInstall.value = update
        Updates.requestInstallPermission(activity)
        return
    }
    updateOffer.value = null
    updateDownload.value = 0
    val file = runCatching { Updates.download(context, update) { updateDownload.value = it } }
    updateDownload.value = null
    file.onFailure { notice.value = MainActivity.Notice(update.version, it.message) }
        .onSuccess { Updates.install(context, it) }
}
