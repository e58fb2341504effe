/*
 * Keeps a folder of guest APK files and reads each one's package metadata, label, ARM native
 * library names and icon into an ApkInfo. Both import and read go through scan, which lists the
 * .apk files under GuestStorage.root and inspects each one. Import first streams the content into
 * a scratch file in filesDir and inspects it. It then checks for a duplicate, moves the file
 * under the root and removes any older versions. Finally it starts a background dex preparation that
 * import does not wait for.
 */
package dev.zenvotia

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipFile

/** Scans and manages the guest apps present under [GuestStorage.root]. */
class Library(private val context: Context) {

    /** Outcome of [import]. */
    sealed interface Import {
        data class Added(val app: ApkInfo) : Import
        data class Duplicate(val app: ApkInfo) : Import
        data object Unreadable : Import
    }

    /**
     * scan sorts newest-modified first, so distinctBy keeps the most recently modified file for
     * each package and drops older copies from the result without deleting them.
     */
    fun read(): List<ApkInfo> = scan().distinctBy { it.packageName }

    /** Inspect a single APK (extract its metadata and icon); null if unreadable. */
    fun describe(path: String): ApkInfo? = inspect(path)

    fun delete(app: ApkInfo) {
        // Deletes the icon as well, so both files are gone before a replacement is written.
        File(app.path).delete()
        app.iconPath?.let { File(it).delete() }
    }

    /**
     * Copy an APK from [uri] into [GuestStorage.root], keeping it as an owned
     * file. The content is streamed rather than read into memory at once.
     *
     * If the same package at the same version is already present, the copy is
     * dropped and [Import.Duplicate] returned. A different version of the
     * package replaces the existing copy.
     */
    fun import(uri: Uri): Import {
        val root = GuestStorage.root()
        // A root that is missing and cannot be created is reported as Unreadable, the same as a
        // bad APK.
        if (!root.isDirectory && !root.mkdirs()) return Import.Unreadable

        // Stream into a scratch file first so the package's metadata can be read
        // (and a duplicate detected) before committing it under the library root.
        val scratch = File(context.filesDir, "import.apk")
        // Clears any scratch file left over from an earlier import.
        scratch.delete()
        try {
            val input = context.contentResolver.openInputStream(uri) ?: return Import.Unreadable
            // Copies through a 64 KiB buffer; both streams are closed even if the copy throws.
            input.use { apk -> scratch.outputStream().use { out -> apk.copyTo(out, 64 * 1024) } }
        } catch (e: Throwable) {
            scratch.delete()
            return Import.Unreadable
        }
        val info = inspect(scratch.absolutePath) ?: run {
            scratch.delete()
            return Import.Unreadable
        }

        val existing = scan().filter { it.packageName == info.packageName }
        // Compares versionName strings exactly, so two copies that both lack a versionName (empty
        // string) count as duplicates.
        if (existing.any { it.version == info.version }) {
            scratch.delete()
            return Import.Duplicate(info)
        }

        // For example, package com.ex at version "1.2 beta" becomes com.ex-1.2 beta, then
        // com.ex-1.2_beta.apk; a blank version gives com.ex-app.
        val base = "${info.packageName}-${info.version.ifBlank { "app" }}"
        val clean = base.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val dest = File(root, "$clean.apk")
        if (dest.exists()) dest.delete()
        // Prefer a rename; fall back to copy-and-delete.
        val moved = runCatching {
            // renameTo returns false instead of throwing when it cannot move the file, for example
            // across file systems; the copy then overwrites dest.
            if (!scratch.renameTo(dest)) {
                scratch.copyTo(dest, overwrite = true)
                scratch.delete()
            }
        }
        if (moved.isFailure) {
            scratch.delete()
            return Import.Unreadable
        }
        // A re-import at a new version replaces the old copy, once the new one is in place.
        existing.filter { it.path != dest.absolutePath }.forEach(::delete)
        // Make the per-app storage tree exist up front, then prepare the app's
        // dex in the background.
        GuestStorage.ensure(info.packageName)
        prewarm(dest, info.packageName)
        // Re-inspects the moved file so the returned ApkInfo carries its final path and
        // timestamps.
        return inspect(dest.absolutePath)?.let(Import::Added) ?: Import.Unreadable
    }

    /**
     * Prepare [apk]'s dex on a background daemon thread. Best-effort: a failure
     * is only logged.
     */
    private fun prewarm(apk: File, packageName: String) {
        val appDataDir = GuestStorage.dataDir(packageName)
        val appObbDir = GuestStorage.obbDir(packageName)
        // As a daemon thread it does not keep the process alive, and import returns before the
        // preparation finishes.
        Thread({
            runCatching {
                GuestDex.prepare(context, apk.absolutePath, packageName, appDataDir, appObbDir)
            }.onFailure { ZenvotiaLog.w("Zenvotia", "dex prewarm: $it") }
        }, "zenvotia-dex-prewarm").apply { isDaemon = true; start() }
    }

    private fun scan(): List<ApkInfo> {
        val files = GuestStorage.root().listFiles { f ->
            f.isFile && f.extension.equals("apk", ignoreCase = true)
        } ?: return emptyList()
        // Files that the package manager cannot parse are dropped silently.
        val apps = files.mapNotNull { inspect(it.absolutePath) }
        // Make sure every known app has its per-app storage tree.
        apps.forEach { GuestStorage.ensure(it.packageName) }
        // Newest (by file modification time) first.
        return apps.sortedByDescending { File(it.path).lastModified() }
    }

    private fun inspect(path: String): ApkInfo? {
        val pm = context.packageManager
        // Flags 0 request only basic package and application info; an unparsable archive yields
        // null.
        val pkg = pm.getPackageArchiveInfo(path, 0) ?: return null
        val ai = pkg.applicationInfo ?: return null
        // Point label/icon resolution at the archive itself.
        ai.sourceDir = path
        ai.publicSourceDir = path

        // Resolve the app's name, in order: the label resource in the APK →
        // PackageManager's label (unless blank or equal to the package name) →
        // the APK filename.
        val appName = ApkResources.of(context, path)
            // The APK's asset manager is closed once the label is read.
            ?.let { it.assets.use { _ -> if (ai.labelRes != 0) runCatching { it.getText(ai.labelRes).toString() }.getOrNull() else null } }
            ?: runCatching { pm.getApplicationLabel(ai).toString() }.getOrNull()
                ?.takeIf { it.isNotBlank() && it != pkg.packageName }
            ?: File(path).nameWithoutExtension

        // Native libraries shipped per ARM ABI directory; other ABIs are ignored.
        val v7aSos = ArrayList<String>()
        val armeabiSos = ArrayList<String>()
        val arm64Sos = ArrayList<String>()
        runCatching {
            ZipFile(path).use { zip ->
                for (e in zip.entries()) {
                    // Example: lib/arm64-v8a/libfoo.so splits into lib, arm64-v8a and libfoo.so,
                    // so libfoo.so goes into arm64Sos.
                    val n = e.name
                    if (!n.startsWith("lib/") || !n.endsWith(".so")) continue
                    // Entries with no ABI segment give null and match no branch.
                    when (n.split('/').getOrNull(1)) {
                        "arm64-v8a" -> arm64Sos += n.substringAfterLast('/')
                        "armeabi-v7a" -> v7aSos += n.substringAfterLast('/')
                        "armeabi" -> armeabiSos += n.substringAfterLast('/')
                    }
                }
            }
        }

        // Extract the launcher icon under a name keyed on package and version.
        val iconName = "${pkg.packageName}-${pkg.versionName ?: "0"}".replace(
            Regex("[^A-Za-z0-9._-]"), "_",
        ) + ".png"
        // Any failure here leaves iconPath null rather than failing the whole inspection.
        val iconFile = runCatching {
            ApkResources.icon(context, path, ai.icon, iconName)
        }.getOrNull()

        // Size and modification time are read from the file on each call, so they reflect its
        // state at inspection time.
        return ApkInfo(
            path = path,
            label = appName,
            packageName = pkg.packageName,
            version = pkg.versionName.orEmpty(),
            sizeBytes = File(path).length(),
            modifiedMs = File(path).lastModified(),
            minSdk = ai.minSdkVersion,
            targetSdk = ai.targetSdkVersion,
            armV7 = v7aSos,
            armV6 = armeabiSos,
            arm64 = arm64Sos,
            iconPath = iconFile?.absolutePath,
        )
    }
}
