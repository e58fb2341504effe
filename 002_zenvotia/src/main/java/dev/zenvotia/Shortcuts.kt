/*
 * Pins a home-screen shortcut that opens one library app through MainActivity.
 */
package dev.zenvotia

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon

/** Pinned home-screen shortcuts that open a library app through MainActivity's "launch" extra. */
object Shortcuts {
    fun pin(activity: Activity, app: ApkInfo): Boolean {
        val manager = activity.getSystemService(ShortcutManager::class.java) ?: return false
        if (!manager.isRequestPinShortcutSupported) return false
        val bitmap = app.iconPath?.let { BitmapFactory.decodeFile(it) }
        val shortcut = ShortcutInfo.Builder(activity, app.packageName)
            .setShortLabel(app.label)
            .setIcon(if (bitmap != null) Icon.createWithBitmap(bitmap) else Icon.createWithResource(activity, R.drawable.ic_guest))
            .setIntent(
                Intent(activity, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
                    .putExtra("launch", app.packageName)
            )
            .build()
        return manager.requestPinShortcut(shortcut, null)
    }
}
