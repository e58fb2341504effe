/*
 * Stores one boolean flag in a private SharedPreferences file and reads it back, giving true until
 * a value is saved.
 */
package dev.zenvotia

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted launch preference for standalone mode. Defaults to standalone when unset.
 */
object LaunchMode {
    private const val PREFS = "zenvotia.launch"
    private const val KEY_STANDALONE = "standalone"

    fun standalone(context: Context): Boolean =
        prefs(context).getBoolean(KEY_STANDALONE, true)

    fun setStandalone(context: Context, on: Boolean) {
        // apply() updates the in-memory copy at once and writes to disk in the background.
        prefs(context).edit().putBoolean(KEY_STANDALONE, on).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
