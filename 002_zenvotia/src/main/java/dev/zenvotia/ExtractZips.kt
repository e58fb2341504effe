/*
 * Extracts the queued zip archives into the chosen place of one app's storage and tells what it wrote.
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

/** Extracts each queued zip into [target] of [app]'s storage. */
internal suspend fun extractZips(
    context: Context,
    app: ApkInfo,
    target: GuestData.Target,
    queue: List<Pair<Uri, String>>,
    notice: MutableState<MainActivity.Notice?>,
    dataName: MutableState<String?>,
    dataPercent: MutableState<Int>,
    dataJob: MutableState<Job?>,
) {
    val pkg = app.packageName
    // For example, INTERNAL writes under the data folder's "files", while EXTERNAL writes into the
    // parent of the external files folder; the !! throws if that folder has no parent.
    val root = when (target) {
        GuestData.Target.ROOT -> GuestStorage.root()
        GuestData.Target.INTERNAL -> File(GuestStorage.dataDir(pkg), "files")
        GuestData.Target.EXTERNAL -> GuestStorage.externalFilesDir(pkg).parentFile!!
        GuestData.Target.DATA -> GuestStorage.dataDir(pkg)
    }
    // The caller's context is captured here so the cancel check passed to the extractor, which
    // runs inside the IO context, still sees this job being cancelled.
    val job = kotlin.coroutines.coroutineContext
    var files = 0
    var bytes = 0L
    var skipped = 0
    try {
        for ((uri, name) in queue) {
            dataName.value = name
            dataPercent.value = 0
            val result = withContext(Dispatchers.IO) {
                GuestStorage.ensure(pkg)
                root.mkdirs()
                // A uri the resolver cannot open counts as one skipped entry, and the loop goes on
                // to the next archive.
                val input = context.contentResolver.openInputStream(uri) ?: return@withContext GuestData.Extract(0, 0, 1)
                GuestData.extract(
                    input, root, GuestData.size(context, uri), { !job.isActive },
                    if (target == GuestData.Target.ROOT) GuestData::shared else { path -> path },
                ) { dataPercent.value = it }
            }
            // The totals add up over all archives, so the notice reports one combined count.
            files += result.files
            bytes += result.bytes
            skipped += result.skipped
        }
        notice.value = MainActivity.Notice(app.label, context.getString(R.string.data_extracted, files, bytes, skipped))
    } catch (failure: java.io.IOException) {
        notice.value = MainActivity.Notice(app.label, failure.message)
    } finally {
        dataName.value = null
        // -1 is the idle value, apart from the 0 each archive starts at.
        dataPercent.value = -1
        dataJob.value = null
    }
}
