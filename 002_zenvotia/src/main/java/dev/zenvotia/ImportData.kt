/*
 * Sorts picked documents by display name: recognised expansions are placed at once, zip archives
 * are collected, and any other name raises a notice. The collected zips are queued with a guessed
 * app and the root target, and the progress and job state are reset on every exit.
 */
package dev.zenvotia

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/** Work out which expansions and data archives were picked,
 *  place the expansions, and queue the zip ones for extraction */
internal suspend fun importData(
    uris: List<Uri>,
    activity: MainActivity,
    context: Context,
    apps: MutableState<List<ApkInfo>>,
    notice: MutableState<MainActivity.Notice?>,
    dataName: MutableState<String?>,
    dataPercent: MutableState<Int>,
    dataJob: MutableState<Job?>,
    zipApp: MutableState<ApkInfo?>,
    zipTarget: MutableState<GuestData.Target>,
    zipQueue: MutableState<List<Pair<Uri, String>>>,
) {
    try {
        val zips = mutableListOf<Pair<Uri, String>>()
        for (uri in uris) {
            val name =
                GuestData.displayName(activity, uri) ?: continue
            GuestData.expansion(name)?.let {
                placeExpansion(
                    context,
                    activity,
                    apps,
                    notice,
                    dataName,
                    dataPercent,
                    dataJob,
                    it,
                    name,
                    uri,
                )
                // Skips the zip check, so an expansion is never also queued.
                continue
            }
            if (name.endsWith(".zip", true)) {
                zips.add(uri to name)
            } else {
                // Each unknown file overwrites the notice, so only the last one shows.
                notice.value = MainActivity.Notice(
                    context.getString(R.string.data_unknown, name),
                )
            }
        }
        // Stage the zips for extraction, guessing the app
        // from the first file
        if (zips.isNotEmpty()) {
            val first = zips.first()
            // Example: a zip named "com.x.game_data.zip" picks the app with package "com.x.game";
            // with no match, the only app is used, or null if several exist.
            zipApp.value = apps.value.firstOrNull {
                first.second.contains(it.packageName, true)
            } ?: apps.value.singleOrNull()
            zipTarget.value = GuestData.Target.ROOT
            zipQueue.value = zips
        }
    } finally {
        dataPercent.value = -1
        dataJob.value = null
    }
}
