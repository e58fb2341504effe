/*
 * The pure rules of the updater: build ids, version codes and which release replaces this build.
 */
package dev.zenvotia

/** The rules Updates applies to a release: which build it is and whether it replaces this one. */
internal object UpdateRules {
    private val BUILD_ID = Regex("\\b[0-9a-f]{40}\\b")
    private val VERSION_CODE = Regex("(\\d+)\\.apk$")

    /** The first full commit id in the release notes, or null. */
    fun buildId(notes: String): String? = BUILD_ID.find(notes)?.value

    /** Two build ids name the same build when neither is blank and one starts with the other. */
    fun sameBuild(current: String, candidate: String): Boolean =
        current.isNotBlank() && candidate.isNotBlank() &&
            (current.startsWith(candidate, true) || candidate.startsWith(current, true))

    /** The version code an asset name ends with, e.g. "zenvotia-9.apk" gives 9. */
    fun versionCode(assetName: String): Int? = VERSION_CODE.find(assetName)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * A release replaces this build when its version code is higher or, lacking one, its version
     * name is; on the release channel a pre-release tag ("0.3.0-rc1") never does.
     */
    fun replaces(tag: String, code: Int?, currentCode: Int, currentName: String, release: Boolean): Boolean {
        if (release && tag.contains('-')) return false
        if (code != null) return code > currentCode
        return compareNames(tag, currentName) > 0
    }

    private fun compareNames(a: String, b: String): Int {
        val left = a.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val c = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
