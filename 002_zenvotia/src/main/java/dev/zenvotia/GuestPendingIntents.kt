package dev.zenvotia

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * PendingIntent factories for guest code. Activity intents aimed at the guest
 * package are redirected to the container's [MainActivity], which is told which
 * package to launch. Every PendingIntent is created from [sender]'s context.
 */
object GuestPendingIntents {
    /**
     * The host's context, used to create PendingIntents when set; null means
     * the caller's own context is used.
     */
    @Volatile
    var host: Context? = null

    /** Package and class of the container's launcher activity. */
    private val CONTAINER_PACKAGE = MainActivity::class.java.packageName
    private val MAIN_ACTIVITY = MainActivity::class.java.name

    private fun route(
        context: Context,
        intent: Intent,
    ): Intent {
        val pkg = context.packageName
        if (pkg == CONTAINER_PACKAGE) return intent
        // Only intents that name the guest package, by component or by package, are redirected.
        if (intent.component?.packageName != pkg && intent.`package` != pkg) return intent
        return Intent(Intent.ACTION_MAIN)
            .setClassName(CONTAINER_PACKAGE, MAIN_ACTIVITY)
            .putExtra("launch", pkg)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getActivity(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int,
    ): PendingIntent = PendingIntent.getActivity(sender(context), requestCode, route(context, intent), legacy(flags))

    @JvmStatic
    fun getActivity(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int,
        options: Bundle?,
    ): PendingIntent = PendingIntent.getActivity(sender(context), requestCode, route(context, intent), legacy(flags), options)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getActivities(
        context: Context,
        requestCode: Int,
        intents: Array<Intent>,
        flags: Int,
    ): PendingIntent =
        PendingIntent.getActivities(
            sender(context),
            requestCode,
            intents.map { route(context, it) }.toTypedArray(),
            legacy(flags),
        )

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getActivities(
        context: Context,
        requestCode: Int,
        intents: Array<Intent>,
        flags: Int,
        options: Bundle?,
    ): PendingIntent =
        PendingIntent.getActivities(
            sender(context),
            requestCode,
            intents.map { route(context, it) }.toTypedArray(),
            legacy(flags),
            options,
        )

    // Broadcast and service intents are not rerouted; only the sender context is swapped.
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getBroadcast(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int,
    ): PendingIntent = PendingIntent.getBroadcast(sender(context), requestCode, intent, legacy(flags))

    @JvmStatic
    fun getService(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int,
    ): PendingIntent = PendingIntent.getService(sender(context), requestCode, intent, legacy(flags))

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getForegroundService(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int,
    ): PendingIntent = PendingIntent.getForegroundService(sender(context), requestCode, intent, legacy(flags))

    /** The context that creates the PendingIntent: [host] when set, otherwise [context]. */
    private fun sender(context: Context): Context = host ?: context

    /**
     * Flags that already choose mutable or immutable are kept; otherwise the
     * PendingIntent is made mutable and allowed to carry an implicit intent.
     */
    private fun legacy(flags: Int): Int {
        if (flags and (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_MUTABLE) != 0) return flags
        return flags or PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
    }
}
