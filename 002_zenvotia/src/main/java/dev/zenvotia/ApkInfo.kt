/*
 * Holds one APK file's display details, version and SDK levels, three ARM lists and optional icon
 * path.
 */
package dev.zenvotia

data class ApkInfo(
    val path: String,
    val label: String,
    val packageName: String,
    val version: String,
    val sizeBytes: Long,
    val modifiedMs: Long,
    val minSdk: Int,
    val targetSdk: Int,
    val armV7: List<String>,
    val armV6: List<String>,
    val arm64: List<String>,
    val iconPath: String?,
)
