package dev.zenvotia

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import androidx.core.content.ContextCompat

/**
 * Permissions a guest can request that are dangerous (runtime) permissions
 * and not yet granted to the container.
 */
object GuestPermissions {
    fun missing(
        context: Context,
        guest: GuestLauncher,
        apkPath: String,
    ): Array<String> =
        guest
            .requestablePermissions(apkPath)
            .filter { perm ->
                runCatching {
                    context.packageManager.getPermissionInfo(perm, 0).protectionLevel and
                        PermissionInfo.PROTECTION_DANGEROUS != 0
                }.getOrDefault(false) &&
                    ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()
}
