/*
 * Copies a picked expansion (obb) file into its app's obb folder, showing the copy's progress.
 */
package dev.zenvotia

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.File

/** Copies a picked expansion file into the app's obb folder. */
internal suspend fun placeExpansion(
    context: Context,
    activity: MainActivity,
    apps: MutableState<List<ApkInfo>>,
    notice: MutableState<MainActivity.Notice?>,
    dataName: MutableState<String?>,
    dataPercent: MutableState<Int>,
    dataJob: MutableState<Job?>,
    expansion: GuestData.Expansion,
    name: String,
    uri: Uri,
) {
    dataName.value = name
    dataPercent.value = 0
    val job = kotlin.coroutines.coroutineContext
    val placed = withContext(Dispatchers.IO) {
        val target = File(GuestStorage.obbDir(expansion.packageName), name)
        target.parentFile?.mkdirs()
        val input = context.contentResolver.openInputStream(uri) ?: return@withContext false
        GuestData.copy(input, target, GuestData.size(context, uri), { !job.isActive }) { dataPercent.value = it }
    }
    dataName.value = null
    MainActivity.refresh(activity, apps)
    notice.value = MainActivity.Notice(
        name, context.getString(if (placed) R.string.data_placed else R.string.data_failed, expansion.packageName),
    )
}
