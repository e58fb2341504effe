/*
 * Finds out whether the chosen channel has a newer APK on GitHub, downloads it into the app cache,
 * checks it, and opens the system installer on it. A call to check runs query under a mutex. Query
 * fetches one release as JSON, picks its first .apk asset and turns it into Status.Available,
 * UpToDate or Failed. That verdict is kept for ten minutes in shared fields that setChannel
 * clears. The caller passes the Update to download, which checks size and SHA-256 digest, then
 * passes the file to install, which needs canInstall, else requestInstallPermission.
 */
package dev.zenvotia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks the GitHub releases for a newer build, downloads and verifies its APK,
 * and hands it to the system installer. [enabled] reports false.
 */
object Updates {
    /**
     * These are the only channel values; channel() maps any other stored string to RELEASE.
     */
    const val NIGHTLY = "nightly"
    const val RELEASE = "release"

    /** Whether the updater is switched on. */
    val enabled: Boolean get() = false

    private const val PREFS = "zenvotia.updates"
    private const val KEY_CHANNEL = "channel"
    /**
     * 10 × 60 × 1000 = 600,000 ms, so a check at minute 9 reuses the cached verdict and one at
     * minute 11 queries again.
     */
    private const val FRESH_MS = 10 * 60 * 1000L

    private const val REPO = "zenvotia-dev/zenvotia"
    /**
     * fetch appends either "latest" or "tags/nightly" to this base.
     */
    private const val API = "https://api.github.com/repos/$REPO/releases"
    private const val NIGHTLY_TAG = "nightly"
    /**
     * Used for both connect and read timeouts, so a long download fails only when a single read
     * stalls this long, not when the whole transfer does.
     */
    private const val TIMEOUT_MS = 15_000

    /**
     * A size of 0 turns off the length check in verify, and a null digest leaves only the length
     * check.
     */
    data class Update(
        val version: String,
        val assetName: String,
        val url: String,
        val size: Long,
        val digest: String?, // "sha256:<hex>" when GitHub published one
    )

    /**
     * check itself only ever returns UpToDate, Available or Failed, with Failed carrying the
     * exception message or, lacking one, its class name.
     */
    sealed interface Status {
        data object Idle : Status
        data object Checking : Status
        data object UpToDate : Status
        data class Available(val update: Update) : Status
        data class Failed(val reason: String) : Status
    }

    // One network round-trip serves every caller within ten minutes. The mutex
    // keeps two simultaneous callers from both missing the cache and both
    // hitting the API.
    private val asking = Mutex()
    /**
     * These fields live only in memory, so a new process starts with no cache and no dismissed
     * version.
     */
    private var cached: Status? = null
    private var cachedAt = 0L
    private var dismissed: String? = null

    /**
     * A missing or unknown stored value such as "beta" yields RELEASE.
     */
    fun channel(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CHANNEL, null)
            ?.takeIf { it == NIGHTLY || it == RELEASE } ?: RELEASE

    /** Switching channels voids the verdict: the other channel found something else. */
    fun setChannel(context: Context, channel: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_CHANNEL, channel).apply()
        // Clearing cachedAt along with cached makes the next check query even if it passes fresh =
        // false.
        cached = null
        cachedAt = 0
        dismissed = null
    }

    /**
     * fresh skips the cache but still waits on the lock, so concurrent callers run one after
     * another.
     */
    suspend fun check(context: Context, fresh: Boolean): Status = asking.withLock {
        val existing = cached
        if (!fresh && existing != null && System.currentTimeMillis() - cachedAt < FRESH_MS)
            return existing

        val channel = channel(context)
        val status = withContext(Dispatchers.IO) {
            // Network, HTTP and JSON errors become a Failed status instead of propagating to the
            // caller.
            runCatching { query(channel) }.getOrElse {
                ZenvotiaLog.w("Zenvotia", "update check failed: ${it.message}")
                Status.Failed(it.message ?: it.javaClass.simpleName)
            }
        }
        ZenvotiaLog.i("Zenvotia", "update check: $channel -> $status")

        // Caching a status that belongs to the previous channel would answer
        // for the new one.
        if (channel(context) == channel) {
            cached = status
            cachedAt = System.currentTimeMillis()
        }
        status
    }

    /** Whether the shell should put an update banner on screen. */
    fun shouldAnnounce(update: Update): Boolean = update.version != dismissed

    /**
     * Only the most recently dismissed version is remembered, so a different version is announced
     * again.
     */
    fun dismiss(update: Update) {
        dismissed = update.version
    }

    /**
     * Downloads [update] into the app cache, verifies it, and returns the file.
     * A previous download that already verifies is reused.
     */
    suspend fun download(
        context: Context,
        update: Update,
        onProgress: (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(dir, update.assetName)

        // A file left from an earlier call that still passes verify is returned at once with
        // progress 100.
        if (target.isFile) {
            if (runCatching { verify(target, update) }.isSuccess) {
                onProgress(100)
                return@withContext target
            }
            target.delete()
        }
        // Every other file in the updates directory is removed, so at most one APK stays cached.
        dir.listFiles()?.forEach { if (it != target) it.delete() } // clear older downloads

        // api = false leaves out the GitHub JSON Accept header; redirects are followed by open.
        val conn = open(update.url, api = false)
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("HTTP ${conn.responseCode}")
            // A server that sends no length gives -1, so the size from the release metadata is
            // used instead.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: update.size
            var read = 0L
            var pct = -1
            conn.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        read += n
                        // With total 20,000,000 and read 5,000,000 this gives 25; onProgress fires
                        // only when the percent changes, and stays at 0 when no total is known.
                        val now = if (total > 0) (read * 100 / total).toInt() else 0
                        if (now != pct) {
                            pct = now
                            onProgress(now)
                        }
                    }
                }
            }
            // verify throws on a size or digest mismatch, which the catch below turns into
            // deleting the file.
            verify(target, update)
            target
        } catch (t: Throwable) {
            // The exception is rethrown after cleanup, so callers still see the failure.
            target.delete() // drop the partial or unverified download
            throw t
        } finally {
            conn.disconnect()
        }
    }

    /** Hands the APK to the system installer; the user still confirms. */
    fun install(context: Context, file: File): Boolean {
        // Returns false without starting anything when the user has not allowed this app to
        // install packages.
        if (!canInstall(context)) return false
        // The authority must match a FileProvider whose paths cover the cache updates directory;
        // otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "dev.zenvotia.internal.fileprovider", file)
        // The read grant lets the installer open the content URI, and NEW_TASK allows starting
        // from a non-activity context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return true
    }

    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun requestInstallPermission(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:dev.zenvotia"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A device without this settings screen throws ActivityNotFoundException, which is only
        // logged here.
        runCatching {
            context.startActivity(intent)
        }.onFailure { ZenvotiaLog.w("Zenvotia", "no unknown-sources screen: ${it.message}") }
    }

    private fun query(channel: String): Status {
        // GitHub's "latest" endpoint skips drafts and prereleases, while the nightly channel
        // always reads one fixed tag.
        val release = fetch(if (channel == NIGHTLY) "tags/$NIGHTLY_TAG" else "latest")
        // Only the first asset ending in .apk counts; any others are ignored.
        val asset = release.assets.firstOrNull { it.name.endsWith(".apk") }
            ?: return Status.Failed("no apk asset in ${release.tag}")

        return if (channel == NIGHTLY) nightly(release, asset) else stable(channel, release, asset)
    }

    private fun nightly(release: Release, asset: Asset): Status {
        val sha = UpdateRules.buildId(release.notes)
        if (sha != null && UpdateRules.sameBuild("", sha)) return Status.UpToDate
        // The version is the first seven characters of the build id, or the tag itself when the
        // notes yield none.
        val version = sha?.take(7) ?: release.tag
        return Status.Available(Update(version, asset.name, asset.url, asset.size, asset.digest))
    }

    private fun stable(channel: String, release: Release, asset: Asset): Status {
        // A tag such as "v0.3.0" becomes "0.3.0" before comparison and display.
        val tag = release.tag.removePrefix("v")
        return if (UpdateRules.replaces(tag, UpdateRules.versionCode(asset.name), 8, "0.2.1", channel == RELEASE)) {
            Status.Available(Update(tag, asset.name, asset.url, asset.size, asset.digest))
        } else Status.UpToDate
    }

    private fun fetch(path: String): Release {
        val conn = open("$API/$path")
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("HTTP ${conn.responseCode}")
            // The whole response body is read into memory before parsing.
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A missing assets array gives an empty list, and entries that are not objects are
            // skipped.
            val assets = json.optJSONArray("assets")?.let { list ->
                (0 until list.length()).mapNotNull { i ->
                    val a = list.optJSONObject(i) ?: return@mapNotNull null
                    Asset(
                        name = a.optString("name"),
                        url = a.optString("browser_download_url"),
                        size = a.optLong("size"),
                        digest = a.optString("digest").takeIf { it.startsWith("sha256:") },
                    )
                }
            }.orEmpty()
            // optString turns a missing tag or body into an empty string rather than throwing.
            return Release(json.optString("tag_name"), json.optString("body"), assets)
        } finally {
            conn.disconnect()
        }
    }

    private fun open(url: String, api: Boolean = true): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            instanceFollowRedirects = true
            // The GitHub API rejects requests that carry no User-Agent.
            setRequestProperty("User-Agent", "Zenvotia/0.2.1")
            if (api) setRequestProperty("Accept", "application/vnd.github+json")
        }

    private fun verify(file: File, update: Update) {
        // A size of 0 or less from the metadata skips the length comparison.
        if (update.size > 0 && file.length() != update.size)
            throw IOException("size ${file.length()}, expected ${update.size}")
        // No digest published means only the size is checked.
        val want = update.digest?.substringAfter(':')?.takeIf { it.isNotEmpty() } ?: return
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 in total, compared without regard to
        // case.
        val got = md.digest().joinToString("") { "%02x".format(it) }
        if (!got.equals(want, ignoreCase = true))
            throw IOException("digest $got, expected $want")
    }

    /**
     * These hold only the parsed fields that query and its helpers need.
     */
    private class Release(val tag: String, val notes: String, val assets: List<Asset>)
    private class Asset(val name: String, val url: String, val size: Long, val digest: String?)
}
