/*
 * Builds each package's directory paths on shared external storage and creates them. Every path is
 * recomputed from root() on each call, and nothing is cached. For package p, externalFilesDir is
 * root/android/data/p/external/files, and obbDir is root/android/obb/p. ensure creates the four
 * data folders, the external files and cache folders, and the OBB folder. request only opens
 * Settings; isAvailable tells whether the grant exists.
 */
package dev.zenvotia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import java.io.File

// Per-package guest storage under <external storage>/zenvotia: data under
// android/data/<pkg>/ and OBB under android/obb/<pkg>/.
object GuestStorage {
    private const val FOLDER = "zenvotia"

    // The folders created under a package's data directory.
    private val DATA_FOLDERS = listOf("files", "cache", "databases", "shared_prefs")

    fun root(): File = File(Environment.getExternalStorageDirectory(), FOLDER)

    // Needs the "All files access" grant.
    fun isAvailable(): Boolean = Environment.isExternalStorageManager()

    fun dataDir(packageName: String): File = File(root(), "android/data/$packageName")

    fun externalFilesDir(packageName: String): File = File(externalDir(packageName), "files")

    fun externalCacheDir(packageName: String): File = File(externalDir(packageName), "cache")

    fun obbDir(packageName: String): File = File(root(), "android/obb/$packageName")

    private fun externalDir(packageName: String): File = File(dataDir(packageName), "external")

    // Creates a package's directories; mkdirs leaves existing ones untouched.
    fun ensure(packageName: String) {
        // An empty name would make dataDir point at android/data itself, so the folders would be
        // created in the shared parent.
        if (packageName.isEmpty()) return
        // Results of mkdirs are ignored, so a failure, such as one without the grant, goes
        // unnoticed.
        for (folder in DATA_FOLDERS) File(dataDir(packageName), folder).mkdirs()
        externalFilesDir(packageName).mkdirs()
        externalCacheDir(packageName).mkdirs()
        obbDir(packageName).mkdirs()
    }

    // Opens Settings to grant "All files access" to this app, falling back to the general list.
    fun request(context: Context) {
        // The package URI opens this app's own toggle.
        val grant = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")
        )
        // If no activity handles the first intent, startActivity throws and the general list opens
        // instead; a failure of that as well is ignored.
        runCatching { context.startActivity(grant) }
            .onFailure { runCatching { context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) } }
    }
}
