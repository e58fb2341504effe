/*
 * Holds the application that guest dex files are prepared under, set once when the app starts.
 */
package dev.zenvotia

import android.app.Application

/** The process side of the guest dex runtime: the application that guest launches prepare their dex under. */
object GuestDexRuntime {
    @Volatile
    lateinit var application: Application
        private set

    fun initialize(app: Application) {
        application = app
        ZenvotiaLog.i("Zenvotia", "dex runtime: ${app.filesDir}/dex")
    }
}
