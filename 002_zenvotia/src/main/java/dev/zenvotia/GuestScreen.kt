package dev.zenvotia

import android.content.Context
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.view.Display

/**
 * Screen settings for guests, global and per app: resolution cap, refresh
 * rate and widescreen.
 */
object GuestScreen {
    /** Refresh rates offered in settings, in order. */
    val OFFERED_RATES = listOf(60, 90, 120)

    /** The stored refresh rate when none is forced. */
    const val AUTO_RATE = 0

    /** Resolution choice; [stored] is its preference value. */
    enum class Resolution(val stored: String) {
        AUTO("auto"),
        P720("720"),
        P1080("1080"),
        P1440("1440"),
        P2160("2160"),
        NATIVE("native"),
        ;

        companion object {
            fun of(text: String?) = entries.firstOrNull { it.stored == text }
        }
    }

    fun widescreen(context: Context) = prefs(context).getBoolean(KEY_WIDESCREEN, false)

    fun setWidescreen(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_WIDESCREEN, on).apply()
    }

    fun resolution(context: Context, packageName: String? = null): Resolution {
        packageName?.let { resolutionOverride(context, it)?.let { v -> return v } }
        return Resolution.of(prefs(context).getString(KEY_RESOLUTION, null)) ?: Resolution.AUTO
    }

    /** The stored per-app value for [packageName], or null if inheriting global. */
    fun resolutionOverride(context: Context, packageName: String): Resolution? =
        Resolution.of(prefs(context).getString("$KEY_RESOLUTION.$packageName", null))

    /** Sets the per-app value, or the global one when [packageName] is null;
     * a null [value] removes the stored entry. */
    fun setResolution(context: Context, packageName: String?, value: Resolution?) {
        val k = packageName?.let { "$KEY_RESOLUTION.$it" } ?: KEY_RESOLUTION
        prefs(context).edit().apply {
            if (value == null) remove(k) else putString(k, value.stored)
        }.apply()
    }

    /** The rate for [packageName]: its override if set, else the global rate,
     * else AUTO_RATE. */
    fun refreshRate(context: Context, packageName: String? = null): Int {
        packageName?.let { refreshOverride(context, it)?.let { v -> return v } }
        return prefs(context).getInt(KEY_REFRESH, AUTO_RATE)
    }

    /** The stored per-app value for [packageName], or null if inheriting global. */
    fun refreshOverride(context: Context, packageName: String): Int? =
        prefs(context).let { p ->
            val k = "$KEY_REFRESH.$packageName"
            if (p.contains(k)) p.getInt(k, AUTO_RATE) else null
        }

    /** Sets the per-app rate, or the global rate when [packageName] is null;
     * a null [hz] removes the stored entry. */
    fun setRefreshRate(context: Context, packageName: String?, hz: Int?) {
        val k = packageName?.let { "$KEY_REFRESH.$it" } ?: KEY_REFRESH
        prefs(context).edit().apply {
            if (hz == null) remove(k) else putInt(k, hz)
        }.apply()
    }

    /**
     * Offered rates that appear among the default display's mode rates; just
     * 60 when none match or there is no display.
     */
    fun refreshRates(context: Context): List<Int> {
        val d = display(context) ?: return listOf(60)
        val advertised = d.supportedModes.flatMap { m ->
            listOf(m.refreshRate) + m.alternativeRefreshRates.toList()
        }.map { Math.round(it) }
        return OFFERED_RATES.filter { advertised.contains(it) }
            .ifEmpty { listOf(60) }
    }

    /** Sorted offered rates plus [current], led by AUTO_RATE. */
    fun refreshChoices(context: Context, current: Int): List<Int> =
        listOf(AUTO_RATE) +
            (refreshRates(context) + current).filter { it != AUTO_RATE }.distinct().sorted()

    /** Panel size as (short side, long side), from the largest display mode. */
    fun panelSize(context: Context): Pair<Int, Int> {
        val d = display(context)
        val mode = d?.supportedModes?.maxByOrNull { it.physicalWidth.toLong() * it.physicalHeight } ?: d?.mode
        val w = mode?.physicalWidth ?: context.resources.displayMetrics.widthPixels
        val h = mode?.physicalHeight ?: context.resources.displayMetrics.heightPixels
        return minOf(w, h) to maxOf(w, h)
    }

    /** The default display, or null when it can't be obtained. */
    private fun display(context: Context): Display? =
        runCatching { context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY) }
            .getOrNull()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val PREFS = "zenvotia.screen"
    private const val KEY_RESOLUTION = "resolution"
    private const val KEY_WIDESCREEN = "widescreen"
    private const val KEY_REFRESH = "refresh"
}
