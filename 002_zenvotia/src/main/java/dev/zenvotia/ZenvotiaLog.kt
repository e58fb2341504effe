/*
 * Routes every log message either to a native logger or to logcat, a choice made once in init.
 * init loads the library, starts the native side in the directory picked by directory(), and, when
 * that works, restores the level saved in shared preferences. setLevel writes the level to those
 * preferences and passes it to the native side, and level() reads the native value first. Before
 * init runs, nativeReady is false and appContext is null, so writes go to logcat and preferences()
 * returns null.
 */
package dev.zenvotia

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File

/**
 * Logging for Zenvotia. When the native logger has started, the level gate and the
 * writes run there; otherwise messages go straight to logcat.
 */
object ZenvotiaLog {
    const val TRACE = 0
    const val DEBUG = 1
    const val INFO = 2
    const val WARN = 3
    const val ERROR = 4
    const val OFF = 5

    /** The selectable levels, quietest first. */
    val LEVELS = listOf(OFF, ERROR, WARN, INFO, DEBUG, TRACE)

    private const val PREFS = "zenvotia.log"
    private const val KEY_LEVEL = "level"

    private var installed = false
    private var nativeReady = false
    private var appContext: Context? = null

    private external fun nativeStart(directory: String): Boolean
    private external fun nativeSetLevel(level: Int)
    private external fun nativeLevel(): Int
    private external fun nativeWrite(level: Int, tag: String, message: String)
    private external fun nativePath(): String
    private external fun nativeFlush()

    /**
     * Runs once per process. A second call returns at once even when the first call failed, so a
     * failed native start is never retried. Any throw from loading the library or from nativeStart
     * ends up as false through getOrDefault.
     */
    fun init(context: Context) {
        if (installed) return
        installed = true
        appContext = context.applicationContext
        nativeReady = runCatching {
            System.loadLibrary("zenvotia_jni")
            nativeStart(directory(context).absolutePath)
        }.getOrDefault(false)
        if (!nativeReady) {
            Log.w("Zenvotia", "log: file logging unavailable, logcat only")
            return
        }
        // -1 marks that no level was saved. It is not in LEVELS, so no level is set and the native
        // logger keeps its own default.
        val saved = preferences()?.getInt(KEY_LEVEL, -1) ?: -1
        if (saved in LEVELS) nativeSetLevel(saved)
    }

    /** The active level: the native logger's when it runs, otherwise the saved one. */
    fun level(): Int {
        if (nativeReady) {
            // A failed call or a value outside LEVELS, such as 7, falls back to INFO.
            val value = runCatching { nativeLevel() }.getOrDefault(INFO)
            return if (value in LEVELS) value else INFO
        }
        // Gives INFO when nothing is saved or when init has not yet set appContext.
        return preferences()?.getInt(KEY_LEVEL, INFO) ?: INFO
    }

    fun setLevel(level: Int) {
        // Values outside LEVELS, such as 6 or -1, are ignored without being saved.
        if (level !in LEVELS) return
        preferences()?.edit()?.putInt(KEY_LEVEL, level)?.apply()
        if (nativeReady) runCatching { nativeSetLevel(level) }
        i("Zenvotia", "log level: " + nameOf(level))
    }

    private fun preferences(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The guest storage's logs directory when the app can write to it, otherwise
     * the private files dir. Probed by actually creating a file.
     */
    private fun directory(context: Context): File {
        // If GuestStorage.root() throws, getOrNull drops that candidate, so only the private files
        // dir is tried.
        val candidates = listOfNotNull(
            runCatching { File(GuestStorage.root(), "logs") }.getOrNull(),
            File(context.filesDir, "logs")
        )
        for (candidate in candidates) {
            val writable = runCatching {
                candidate.mkdirs()
                File(candidate, ".probe").writeText("")
            }.isSuccess
            if (writable) return candidate
        }
        // When no candidate is writable, the private dir is returned anyway, and nativeStart
        // decides whether it can work there.
        return candidates.last()
    }

    /**
     * Gives an empty string when the native call throws, including when the library never loaded.
     */
    fun path(): String = runCatching { nativePath() }.getOrDefault("")

    fun flush() {
        if (nativeReady) runCatching { nativeFlush() }
    }

    fun v(tag: String, message: String) = write(TRACE, tag, message)
    fun d(tag: String, message: String) = write(DEBUG, tag, message)
    fun i(tag: String, message: String) = write(INFO, tag, message)
    fun w(tag: String, message: String) = write(WARN, tag, message)
    fun e(tag: String, message: String) = write(ERROR, tag, message)

    /** Appends the stack trace of [error] to the message. */
    fun w(tag: String, message: String, error: Throwable) =
        write(WARN, tag, describe(message, error))
    fun e(tag: String, message: String, error: Throwable) =
        write(ERROR, tag, describe(message, error))

    private fun describe(message: String, error: Throwable): String {
        val trace = Log.getStackTraceString(error)
        return "$message\n$trace"
    }

    private fun write(level: Int, tag: String, message: String) {
        // Empty messages are dropped before they reach either the native logger or logcat.
        if (message.isEmpty()) return
        if (nativeReady) {
            runCatching { nativeWrite(level, tag, message) }
            return
        }
        // This path has no level gate, so every non-empty message is printed at the priority
        // mapped below.
        Log.println(priority(level), tag, message)
    }

    private fun priority(level: Int): Int = when (level) {
        ERROR -> Log.ERROR
        WARN -> Log.WARN
        DEBUG -> Log.DEBUG
        TRACE -> Log.VERBOSE
        else -> Log.INFO
    }

    internal fun nameOf(level: Int): String = when (level) {
        OFF -> "off"
        ERROR -> "error"
        WARN -> "warn"
        DEBUG -> "debug"
        TRACE -> "trace"
        else -> "info"
    }
}
