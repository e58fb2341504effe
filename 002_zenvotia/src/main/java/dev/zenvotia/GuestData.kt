package dev.zenvotia

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Archive and file handling for data placed into the guest.
 */
internal object GuestData {

    data class Extract(val files: Int, val bytes: Long, val skipped: Int)

    private const val MAX_BYTES = 8L * 1024 * 1024 * 1024
    private const val MAX_ENTRIES = 200_000

    private val EXPANSION_NAME = Regex("""(main|patch)\.(\d+)\.(.+)\.obb""", RegexOption.IGNORE_CASE)

    /** Clutter that archivers add alongside the real files. */
    private fun isJunk(path: String) =
        path.startsWith("__MACOSX/") || path.endsWith("/.DS_Store") || path.endsWith("/Thumbs.db")

    /** Parses an expansion pack file name, or null if [name] is not one. */
    fun expansion(name: String): Expansion? {
        val match = EXPANSION_NAME.matchEntire(name.trim()) ?: return null
        return Expansion(
            kind = match.groupValues[1].lowercase(),
            version = match.groupValues[2],
            packageName = match.groupValues[3],
        )
    }

    /**
     * Where a relative path belongs.
     *
     * An expansion file goes under `android/obb/<package>/`, and a path that runs through an
     * `android` directory keeps only its part from there on.
     */
    fun shared(relative: String): String {
        val parts = relative.split('/')
        for (i in 0 until parts.size - 1) {
            if (!parts[i].equals("android", ignoreCase = true)) continue
            val kind = parts[i + 1].lowercase()
            if (kind != "obb" && kind != "data") continue
            val rest = parts.drop(i + 2)
            if (kind == "obb" && rest.size == 1) {
                expansion(rest[0])?.let { return "android/obb/${it.packageName}/${rest[0]}" }
            }
            return (listOf("android", kind) + rest).joinToString("/")
        }
        val file = parts.last()
        expansion(file)?.let { return "android/obb/${it.packageName}/$file" }
        return relative
    }

    data class Expansion(val kind: String, val version: String, val packageName: String)

    /**
     * A relative path if it stays inside the destination, otherwise null.
     */
    fun safePath(name: String): String? {
        if (name.isEmpty() || name.startsWith("/") || name.contains('\\') || '\u0000' in name) {
            return null
        }
        val parts = name.split('/')
        if (parts.any { it.isEmpty() || it == "." || it == ".." }) return null
        if (':' in parts.first()) return null
        return parts.joinToString("/")
    }

    /** Reads the provider's display name for [uri]. */
    fun displayName(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.lastPathSegment
        return runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
            }
        }.getOrNull()
    }

    fun size(context: Context, uri: Uri): Long {
        if (uri.scheme == "file") return uri.path?.let { File(it).length() } ?: -1
        return runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.SIZE), null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else -1L
            } ?: -1L
        }.getOrDefault(-1L)
    }

    /**
     * Writes the stream to `<target>.part`, renaming into place only once it has arrived whole.
     */
    fun copy(
        input: InputStream,
        target: File,
        expected: Long,
        cancelled: () -> Boolean = { false },
        progress: (Int) -> Unit = {},
    ): Boolean {
        val part = File(target.parentFile, target.name + ".part")
        part.delete()
        try {
            input.use { source ->
                part.outputStream().buffered(64 * 1024).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L
                    while (true) {
                        if (cancelled()) {
                            part.delete()
                            return false
                        }
                        val read = source.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        written += read
                        if (expected > 0) progress((100 * written / expected).toInt().coerceIn(0, 99))
                    }
                    // A stream that ends before the known size has not arrived whole.
                    if (written < expected) {
                        part.delete()
                        return false
                    }
                }
            }
            target.delete()
            if (!part.renameTo(target)) {
                part.delete()
                return false
            }
            progress(100)
            return true
        } catch (e: IOException) {
            part.delete()
            return false
        }
    }

    /**
     * Unpacks [input] into [root], skipping anything that escapes it.
     *
     * [expected] is the archive's size, used to report progress.
     */
    fun extract(
        input: InputStream,
        root: File,
        expected: Long,
        cancelled: () -> Boolean = { false },
        place: (String) -> String = { it },
        progress: (Int) -> Unit = {},
    ): Extract {
        val counted = Counting(input)
        var files = 0
        var bytes = 0L
        var skipped = 0
        val rootPath = root.canonicalPath + File.separator

        ZipInputStream(counted.buffered(64 * 1024)).use { zip ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                if (cancelled()) return Extract(files, bytes, skipped)
                val entry = zip.nextEntry ?: break
                val relative = safePath(entry.name)?.let(place)
                if (entry.isDirectory || relative == null || isJunk(relative)) {
                    skipped++
                    continue
                }
                val targetFile = File(root, relative)
                if (!targetFile.canonicalPath.startsWith(rootPath)) {
                    skipped++
                    continue
                }
                if (files >= MAX_ENTRIES) throw IOException("archive has too many entries")
                targetFile.parentFile?.mkdirs()
                val part = File(targetFile.parentFile, targetFile.name + ".part")
                part.delete()
                part.outputStream().buffered(64 * 1024).use { out ->
                    while (true) {
                        if (cancelled()) {
                            part.delete()
                            return Extract(files, bytes, skipped)
                        }
                        val read = zip.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        bytes += read
                        if (bytes > MAX_BYTES) throw IOException("archive unpacks past the limit")
                        if (expected > 0) {
                            progress((100 * counted.read / expected).toInt().coerceIn(0, 99))
                        }
                    }
                }
                targetFile.delete()
                if (!part.renameTo(targetFile)) {
                    part.delete()
                    throw IOException("could not place ${targetFile.name}")
                }
                files++
            }
        }
        if (expected > 0) progress(100)
        return Extract(files, bytes, skipped)
    }

    /** The stream's position, so extraction can report against the archive rather than its contents. */
    private class Counting(private val source: InputStream) : InputStream() {
        var read = 0L
            private set

        override fun read(): Int = source.read().also { if (it >= 0) read++ }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            source.read(buffer, offset, length).also { if (it > 0) read += it }
        override fun close() = source.close()
    }

    enum class Target { ROOT, INTERNAL, EXTERNAL, DATA }
}
