/*
 * Reads and changes the app's interface language through one of two stores, chosen by SDK level.
 * On API 33+ the platform LocaleManager holds the setting and applies it itself. Below that, set
 * writes a tag to a private preferences file and wrap applies it when an activity's base context
 * is built. current reads whichever store is active for the running version.
 */
package dev.zenvotia

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * The app's per-app language: kept by the platform `LocaleManager` on API 33+,
 * below that in a private preference applied by [wrap].
 */
internal object AppLocale {
    private const val PREFS = "zenvotia"
    private const val KEY = "locale"

    /** Current language tag, or `""` to follow the device language. */
    fun current(context: Context): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A missing manager and an empty locale list both become "", and only the first locale
            // of a longer list is reported.
            context.getSystemService(LocaleManager::class.java)
                ?.applicationLocales
                ?.takeUnless(LocaleList::isEmpty)
                ?.get(0)
                ?.toLanguageTag()
                .orEmpty()
        } else {
            // orEmpty also covers a null stored under the key, so callers always get a non-null
            // tag.
            preferences(context).getString(KEY, "").orEmpty()
        }

    /**
     * Switches the language. Below API 33 the activity is recreated to apply
     * the stored tag.
     */
    fun set(activity: Activity, tag: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without a LocaleManager the call returns without changing anything.
            val manager = activity.getSystemService(LocaleManager::class.java) ?: return
            // An empty tag clears the override with the empty list; a tag such as "fr" becomes a
            // one-entry list.
            manager.applicationLocales =
                if (tag.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
        } else {
            // apply() updates the in-memory preferences at once, so the wrap run during the
            // recreation below already reads the new tag.
            preferences(activity).edit().putString(KEY, tag).apply()
            activity.recreate()
        }
    }

    /**
     * Applies the old-version override to an activity's base context. On API
     * 33+ the platform already localizes the configuration, so this is a
     * no-op there.
     */
    fun wrap(base: Context): Context {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        val tag = base.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        if (tag.isEmpty()) return base
        // The configuration is copied so the base context's own configuration object is not
        // altered.
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        // The returned context resolves resources with the stored locale; the base context is left
        // as it was.
        return base.createConfigurationContext(config)
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
