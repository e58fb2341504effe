/*
 * Sets up process-wide services when the application starts, in a fixed order: logging, the guest
 * dex runtime, a crash handler, a shutdown hook and the GuestPendingIntents host. The crash
 * handler and the shutdown hook both write to ZenvotiaLog and flush it before the process ends.
 */
package dev.zenvotia

import android.app.Application
import android.os.Process

/** App-scoped state. */
class ZenvotiaApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Logging first, so every step below can log.
        ZenvotiaLog.init(this)

        GuestDexRuntime.initialize(this)

        // Installed after logging is initialized, so an uncaught error is always logged.
        installCrashHandler()
        installExitRecorder()

        GuestPendingIntents.host = this
    }

    /**
     * At shutdown, logs the threads whose Java stack runs through
     * `java.lang.Shutdown`, or that there is no such Java caller.
     */
    private fun installExitRecorder() {
        // The hook runs on its own thread, "zenvotia-exit", when the runtime begins an orderly
        // shutdown.
        Runtime.getRuntime().addShutdownHook(Thread({
            runCatching {
                val stacks = Thread.getAllStackTraces()
                    .filterValues { stack -> stack.any { it.className == "java.lang.Shutdown" } }
                if (stacks.isEmpty()) {
                    ZenvotiaLog.i("Zenvotia", "host exit: no Java caller")
                }
                for ((thread, stack) in stacks) {
                    // Only the first eight frames of each stack are joined into the log line.
                    val caller = stack.take(8).joinToString(" ") { "${it.className}.${it.methodName}" }
                    ZenvotiaLog.i("Zenvotia", "host exit: ${thread.name} -> $caller")
                }
            }
            // Outside runCatching, so the flush runs even if collecting stacks failed.
            ZenvotiaLog.flush()
        }, "zenvotia-exit"))
    }

    private fun installCrashHandler() {
        // Captured before replacement so it can be chained.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Logged and flushed before handing over or killing the process.
            ZenvotiaLog.e("Java", "uncaught in ${thread.name}", error)
            ZenvotiaLog.flush()
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                // With no earlier handler, the process is killed rather than left running after
                // the error.
                Process.killProcess(Process.myPid())
            }
        }
    }
}
