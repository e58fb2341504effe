/*
 * Builds a launcher icon for an APK file and caches it as a PNG under the app's files directory.
 * icon returns an existing non-empty cached file; otherwise it tries rendered, which builds the
 * APK's Resources through of and draws the icon resource into a 256-pixel square. If that gives
 * nothing, it tries archived, which decodes the densest matching mipmap image straight from the
 * zip. of opens a hidden AssetManager by reflection, adds the framework resources and then the
 * APK, and sets metrics and configuration for either the current display or a given Screen.
 */
package dev.zenvotia

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.DisplayMetrics
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Builds a [Resources] for an APK that is not installed, and renders its launcher icon for display.
 */
object ApkResources {

    // Added first so framework resources referenced by the APK can be resolved.
    private const val FRAMEWORK_RESOURCES = "/system/framework/framework-res.apk"

    // App-icon-shaped entries under the mipmap density folders.
    private val ICON_ENTRY = Regex(
        "res/mipmap-(ldpi|mdpi|hdpi|xhdpi|xxhdpi|xxxhdpi)[^/]*/.*" +
            "(ic_launcher|icon|launcher).*\\.(png|webp)$",
        RegexOption.IGNORE_CASE,
    )

    /** The screen to target; when absent the current display is used. */
    data class Screen(val width: Int, val height: Int, val densityDpi: Int)

    /** Resources of the APK at [path], laid out for [screen] or the current display; null on failure. */
    fun of(context: Context, path: String, screen: Screen? = null): Resources? = runCatching {
        // The no-argument constructor and addAssetPath are not public, so both are made
        // accessible; any reflection failure is caught by runCatching and gives null.
        val am = AssetManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val addAssetPath = AssetManager::class.java.getDeclaredMethod("addAssetPath", String::class.java).apply {
            isAccessible = true
        }
        // Only the APK's result is checked; the framework add's return value is ignored.
        addAssetPath.invoke(am, FRAMEWORK_RESOURCES)
        if ((addAssetPath.invoke(am, path) as Int) == 0) return null    // 0 = the path does not add as an asset path

        val dm = DisplayMetrics()
        val config = Configuration(context.resources.configuration)
        if (screen == null) {
            dm.setTo(context.resources.displayMetrics)
        } else {
            // Keep the current font scale (scaledDensity / density) while switching to the requested density.
            val scaledModifier = context.resources.displayMetrics.scaledDensity /
                context.resources.displayMetrics.density
            dm.setTo(context.resources.displayMetrics)
            dm.widthPixels = screen.width
            dm.heightPixels = screen.height
            dm.densityDpi = screen.densityDpi
            // For example, 480 dpi gives a density of 3.0, and a font scale of 1.1 then gives a
            // scaledDensity of 3.3.
            dm.density = screen.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
            dm.scaledDensity = dm.density * scaledModifier
            dm.xdpi = screen.densityDpi.toFloat()
            dm.ydpi = screen.densityDpi.toFloat()
            config.densityDpi = screen.densityDpi
            // Integer division truncates: 1080x1920 at 480 dpi gives 360x640 dp. A densityDpi of 0
            // throws here, so of returns null.
            config.screenWidthDp = screen.width * DisplayMetrics.DENSITY_DEFAULT / screen.densityDpi
            config.screenHeightDp = screen.height * DisplayMetrics.DENSITY_DEFAULT / screen.densityDpi
            config.smallestScreenWidthDp = minOf(config.screenWidthDp, config.screenHeightDp)
            config.orientation = if (screen.width > screen.height) {
                Configuration.ORIENTATION_LANDSCAPE
            } else Configuration.ORIENTATION_PORTRAIT

            // For example, a smallest width of 360 dp maps to NORMAL and 600 dp maps to LARGE.
            val size = when {
                config.smallestScreenWidthDp >= 720 -> Configuration.SCREENLAYOUT_SIZE_XLARGE
                config.smallestScreenWidthDp >= 480 -> Configuration.SCREENLAYOUT_SIZE_LARGE
                config.smallestScreenWidthDp >= 320 -> Configuration.SCREENLAYOUT_SIZE_NORMAL
                else -> Configuration.SCREENLAYOUT_SIZE_SMALL
            }
            // Only the size bits are replaced; the other screenLayout flags from the copied
            // configuration are kept.
            config.screenLayout = (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK.inv()) or size
        }

        Resources(am, dm, config).apply {
            // Re-apply the requested size to the metrics of the new Resources.
            if (screen != null) {
                displayMetrics.widthPixels = screen.width
                displayMetrics.heightPixels = screen.height
            }
        }
    }.getOrNull()

    /**
     * The app's launcher icon as a cached PNG under `icons/<key>`; null if there is none to show.
     */
    fun icon(context: Context, apkPath: String, iconRes: Int, key: String): File? {
        val dir = File(context.filesDir, "icons")
        val out = File(dir, key)
        // A zero-length file counts as missing, so an empty or interrupted write is regenerated on
        // the next call.
        if (out.isFile && out.length() > 0) return out

        // Prefer the icon resource drawn through the APK's Resources; fall back to the
        // best icon entry found directly in the archive.
        val bitmap = rendered(context, apkPath, iconRes) ?: archived(apkPath) ?: return null
        return runCatching {
            dir.mkdirs()
            // Stage under a sibling name, then publish with one rename.
            val staging = File(dir, "$key.tmp")
            // PNG is lossless, so the quality argument of 100 has no effect.
            FileOutputStream(staging).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bitmap.recycle()
            // If the rename fails, the staged file is copied over and then removed; an exception
            // anywhere in this block makes icon return null.
            if (!staging.renameTo(out)) {
                staging.copyTo(out, overwrite = true)
                staging.delete()
            }
            out
        }.getOrNull()
    }

    private fun rendered(context: Context, apkPath: String, iconRes: Int): Bitmap? {
        // A resource id of 0 means there is no icon resource, so the archive fallback is used.
        if (iconRes == 0) return null
        return runCatching {
            // This return leaves rendered itself with null, not just the runCatching block.
            val res = of(context, apkPath) ?: return null
            // The APK's asset manager is closed once the icon is drawn.
            res.assets.use {
                val drawable = res.getDrawable(iconRes, null) ?: return null
                // The drawable is stretched to 256x256 whatever its intrinsic size.
                val bitmap = Bitmap.createBitmap(ICON_PIXELS, ICON_PIXELS, Bitmap.Config.ARGB_8888)
                drawable.setBounds(0, 0, ICON_PIXELS, ICON_PIXELS)
                drawable.draw(Canvas(bitmap))
                bitmap
            }
        }.getOrNull()
    }

    private fun archived(apkPath: String): Bitmap? = runCatching {
        ZipFile(apkPath).use { zip ->
            // Highest density wins; ties are broken by entry size.
            val entry = zip.entries().asSequence()
                .filter { ICON_ENTRY.matches(it.name) }
                .maxWithOrNull(compareBy<ZipEntry> { densityOf(it.name) }.thenBy { it.size })
            entry?.let {
                // decodeStream gives null for data it cannot decode, and then archived returns
                // null.
                zip.getInputStream(it).use { input -> BitmapFactory.decodeStream(input) }
                    ?.let { bitmap ->
                        // Downscale anything larger than the icon size.
                        if (bitmap.width > ICON_PIXELS || bitmap.height > ICON_PIXELS) {
                            // Output is always square, so a non-square image is stretched rather
                            // than letterboxed.
                            Bitmap.createScaledBitmap(bitmap, ICON_PIXELS, ICON_PIXELS, true)
                                .also { bitmap.recycle() }
                        } else bitmap
                    }
            }
        }
    }.getOrNull()

    /**
     * Longer names are tested first because "xxxhdpi" contains "xxhdpi", "xhdpi" and "hdpi". The
     * whole path is searched, so "res/mipmap-xhdpi-v4/ic_launcher.png" gives 320; ldpi falls to
     * 120.
     */
    private fun densityOf(name: String): Int = when {
        "xxxhdpi" in name -> DisplayMetrics.DENSITY_XXXHIGH
        "xxhdpi" in name -> DisplayMetrics.DENSITY_XXHIGH
        "xhdpi" in name -> DisplayMetrics.DENSITY_XHIGH
        "hdpi" in name -> DisplayMetrics.DENSITY_HIGH
        "mdpi" in name -> DisplayMetrics.DENSITY_MEDIUM
        else -> DisplayMetrics.DENSITY_LOW
    }

    private const val ICON_PIXELS = 256
}
