/*
 * Builds the guest's ContentProviders by reflection on first demand and caches the transport each
 * one exposes. The constructor indexes the declared ProviderInfos by every authority in their
 * semicolon-separated lists. acquire maps an authority to its class name, then returns the cached
 * transport, or constructs and attaches the provider and records either success or failure. owns
 * tells whether a transport object came from this instance. acquire and owns lock on the instance.
 */
package dev.zenvotia

import android.content.ContentProvider
import android.content.Context
import android.content.pm.ProviderInfo
import java.lang.reflect.InvocationTargetException
import java.util.HashMap
import java.util.HashSet

/**
 * Hosts the game's own [ContentProvider]s and hands out their transports.
 *
 * The build is lazy : no provider is constructed before the first call naming its
 * authority. A provider that fails to build is not tried again.
 */
class GuestContentProviders(
    private val context: Context,
    private val loader: ClassLoader,
    private val packageName: String,
    declared: Array<ProviderInfo>?
) {
    /** authority -> the provider class it resolves to. One class may serve several. */
    private val declarations: Map<String, ProviderInfo> = buildMap {
        for (info in declared.orEmpty()) {
            // "a;b" gives two keys for the same info. Empty pieces from "a;;b" are skipped, and a
            // later declaration of the same authority overwrites an earlier one.
            val names = info.authority?.split(';') ?: emptyList()
            for (authority in names) if (authority.isNotEmpty()) put(authority, info)
        }
    }

    /** Keyed by the provider class : one object answers every authority it declares. */
    private val transports = HashMap<String, Any>()
    /**
     * Provider class names whose build threw; they stay here for this object's lifetime.
     */
    private val failed = HashSet<String>()

    /**
     * The transport for [authority], built on first ask; null when the authority is not
     * declared or its provider failed to build.
     */
    fun acquire(authority: String): Any? {
        val info = declarations[authority] ?: return null
        val name = info.name ?: return null
        // The lock covers the build, so concurrent requests for one class construct the provider
        // only once.
        synchronized(this) {
            transports[name]?.let { return it }
            if (name in failed) return null
            // runCatching catches any Throwable, so a failing provider returns null instead of
            // propagating.
            return runCatching { host(info, name) }
                .onSuccess { transports[name] = it }
                .onFailure {
                    failed += name
                    ZenvotiaLog.e(TAG, "guest provider $name failed", it)
                }
                .getOrNull()
        }
    }

    /** True for a transport we handed out. */
    fun owns(transport: Any?): Boolean =
        transport != null && synchronized(this) { transports.containsValue(transport) }

    /** Builds and mounts one provider, returning the transport it offers. */
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    private fun host(info: ProviderInfo, name: String): Any {
        // Requires a no-argument constructor; making it accessible allows a private one.
        val provider = loader.loadClass(name).getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance() as ContentProvider
        // Mount the provider under the host's package and application.
        val mounted = ProviderInfo(info).apply {
            packageName = this@GuestContentProviders.packageName
            applicationInfo = context.applicationInfo
        }
        provider.attachInfo(context, mounted)
        // Looked up reflectively by name; a null result throws so that the class is recorded as
        // failed.
        return ContentProvider::class.java.getMethod("getIContentProvider").invoke(provider)
            ?: throw IllegalStateException("no transport for $name")
    }

    private companion object {
        const val TAG = "Zenvotia"
    }
}
