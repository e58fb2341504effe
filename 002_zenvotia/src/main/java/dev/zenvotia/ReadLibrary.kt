package dev.zenvotia

/** Read the installed apps from the library */
internal suspend fun readLibrary(
    activity: MainActivity,
): List<ApkInfo> = activity.library.read()
