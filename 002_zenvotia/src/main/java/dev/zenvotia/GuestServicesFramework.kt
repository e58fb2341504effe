/*
 * Stores one boolean per package in a private preferences file, under the key KEY followed by a
 * dot and the package name; a package never set reads as false.
 */
package dev.zenvotia

import android.content.Context
import android.content.SharedPreferences

// Remembers, per package, whether the services framework notice was shown.
object GuestServicesFramework {
    private const val PREFS = "zenvotia.gsf"
    private const val KEY = "shown"

    const val PACKAGE = "com.google.android.gsf"

    fun shown(context: Context, packageName: String): Boolean =
        prefs(context).getBoolean("$KEY.$packageName", false)

    fun setShown(context: Context, packageName: String, shown: Boolean) {
        // apply writes to disk in the background, but shown sees the new value at once.
        prefs(context).edit().putBoolean("$KEY.$packageName", shown).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
