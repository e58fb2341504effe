/*
 * Launches a guest APK inside a host activity: prepares its dex, native libraries and resources,
 * builds its context and package manager, creates its application and activities and hands back
 * their views, keys, results and life cycle.
 */
package dev.zenvotia

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.ComponentName
import android.content.ContentResolver
import android.content.IContentProvider
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import dalvik.system.DexClassLoader
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Runs an imported APK inside [activity]: prepares its dex, native libraries and resources,
 * creates its Application and launcher Activity with the host as parent, shows the guest's window
 * and routes the host's lifecycle, back presses and results to it.
 */
class GuestLauncher(private val activity: Activity) {
    private val main = Handler(Looper.getMainLooper())
    private val instrumentation = Instrumentation()
    private var onFinished: (() -> Unit)? = null
    private var onStage: ((LaunchStage) -> Unit)? = null
    private var guest: Activity? = null
    private var services: GuestServices? = null
    private var providers: GuestContentProviders? = null

    /** What a launch prepared off the main thread. */
    private class Prepared(
        val app: ApkInfo, val loader: ClassLoader, val resources: Resources, val natives: File,
        val archive: PackageInfo?, val launcher: String,
    )

    val isRunning: Boolean get() = guest != null

    fun setOnFinished(listener: () -> Unit) { onFinished = listener }

    fun setOnStage(listener: (LaunchStage) -> Unit) { onStage = listener }

    /** The permissions the APK's manifest requests. */
    fun requestablePermissions(apkPath: String): List<String> =
        activity.packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_PERMISSIONS)
            ?.requestedPermissions?.toList().orEmpty()

    /** Launches [apkPath]; [done] gets null once the guest's activity runs, or a readable failure. */
    fun launch(apkPath: String, done: (String?) -> Unit) {
        stage(LaunchStage.PREPARE)
        Thread({
            val prepared = runCatching { prepare(apkPath) }
            main.post {
                val failure = prepared.mapCatching { start(it) }.exceptionOrNull()
                if (failure != null) ZenvotiaLog.e(TAG, "launch failed", failure)
                done(failure?.let { it.message ?: it.javaClass.simpleName })
            }
        }, "zenvotia-launch").start()
    }

    private fun stage(stage: LaunchStage) {
        ZenvotiaLog.i(TAG, "stage $stage")
        main.post { onStage?.invoke(stage) }
    }

    private fun prepare(apkPath: String): Prepared {
        val pm = activity.packageManager
        val app = Library(activity).describe(apkPath)
            ?: throw IOException(activity.getString(R.string.error_dex_missing, ApkManifest.FILE))
        val manifest = ZipFile(apkPath).use { zip -> zip.getEntry(ApkManifest.FILE)?.let { zip.getInputStream(it).readBytes() } }
            ?: throw IOException(activity.getString(R.string.error_dex_missing, ApkManifest.FILE))
        val launcher = ApkManifest.launcherActivity(manifest)
            ?: throw IOException("${app.label}: no launcher activity")
        val archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_PROVIDERS)
        val pkg = app.packageName
        GuestStorage.ensure(pkg)
        val dex = GuestDex.prepare(
            activity.applicationContext, apkPath, pkg, GuestStorage.dataDir(pkg), GuestStorage.obbDir(pkg), ::stage,
        )
        stage(LaunchStage.NATIVE)
        val natives = extractNatives(apkPath, File(activity.filesDir, "native/$pkg"))
        GuestNatives.directory = natives
        stage(LaunchStage.RESOURCES)
        val resources = ApkResources.of(activity, apkPath, screen(pkg))
            ?: throw IOException("${app.label}: resources not readable")
        val loader = DexClassLoader(
            dex.joinToString(File.pathSeparator) { it.absolutePath }, null, natives.absolutePath, activity.classLoader,
        )
        return Prepared(app, loader, resources, natives, archive, launcher)
    }

    /** The screen the guest lays out for: its resolution's height on the short side, or the host's own. */
    private fun screen(pkg: String): ApkResources.Screen? {
        val lines = GuestScreen.resolution(activity, pkg).stored.toIntOrNull() ?: return null
        val (short, long) = GuestScreen.panelSize(activity)
        val scale = lines.toFloat() / short
        return ApkResources.Screen((long * scale).toInt(), lines, (activity.resources.displayMetrics.densityDpi * scale).toInt())
    }

    /** Copies lib/<abi>/ of the first ABI this device supports that the APK carries. */
    private fun extractNatives(apkPath: String, target: File): File {
        target.deleteRecursively()
        target.mkdirs()
        ZipFile(apkPath).use { zip ->
            val entries = zip.entries().asSequence().filter { it.name.startsWith("lib/") && it.name.endsWith(".so") }.toList()
            val abi = Build.SUPPORTED_ABIS.firstOrNull { abi -> entries.any { it.name.startsWith("lib/$abi/") } }
                ?: return target
            for (entry in entries.filter { it.name.startsWith("lib/$abi/") }) {
                zip.getInputStream(entry).use { input ->
                    File(target, entry.name.substringAfterLast('/')).outputStream().use { input.copyTo(it) }
                }
            }
        }
        return target
    }

    private fun start(prepared: Prepared) {
        val app = prepared.app
        val pkg = app.packageName
        var application: Application? = null
        val info = prepared.archive?.applicationInfo
            ?.apply { sourceDir = app.path; publicSourceDir = app.path; nativeLibraryDir = prepared.natives.absolutePath }
        val packageManager = GuestPackageManager(
            activity.packageManager, info, app.path, prepared.resources, prepared.natives.absolutePath,
            activity.packageName, GuestServicesFramework.shown(activity, pkg),
        )
        val context = GuestContext(activity, pkg, prepared, packageManager)
        services = GuestServices(context, prepared.loader, pkg) { application }
        providers = GuestContentProviders(
            context, prepared.loader, pkg,
            prepared.archive?.providers,
        )
        application = instrumentation.newApplication(
            prepared.loader, info?.className ?: Application::class.java.name, context,
        )
        instrumentation.callApplicationOnCreate(application)

        stage(LaunchStage.SURFACE)
        ZenvotiaLog.i(TAG, "gl api: ${detectGlApi(activity, app)}")
        stage(LaunchStage.ACTIVITY)
        val intent = Intent(Intent.ACTION_MAIN).setClassName(pkg, prepared.launcher)
        val child = instrumentation.newActivity(
            prepared.loader.loadClass(prepared.launcher), context, null, application, intent,
            ActivityInfo().apply { packageName = pkg; name = prepared.launcher; applicationInfo = info },
            app.label, activity, null, null,
        )
        guest = child
        instrumentation.callActivityOnCreate(child, null)
        instrumentation.callActivityOnStart(child)
        instrumentation.callActivityOnResume(child)
        val decor = child.window.decorView
        (decor.parent as? ViewGroup)?.removeView(decor)
        activity.setContentView(decor)
        GuestService.start(activity, activity.javaClass, if (activity is GuestActivity) GuestServiceGuest::class.java else GuestService::class.java)
        stage(LaunchStage.READY)
    }

    /** The host seen as the guest: its package manager, resources, class loader and services. */
    private inner class GuestContext(
        base: Context, private val pkg: String, private val prepared: Prepared, private val manager: PackageManager,
    ) : ContextWrapper(base) {
        override fun getPackageManager(): PackageManager = manager
        override fun getResources(): Resources = prepared.resources
        override fun getAssets(): AssetManager = prepared.resources.assets
        override fun getClassLoader(): ClassLoader = prepared.loader
        override fun getApplicationContext(): Context = this
        private val resolver by lazy { GuestResolver(this, baseContext.contentResolver) }
        override fun getContentResolver(): ContentResolver = resolver
        override fun startService(service: Intent): ComponentName? =
            if (services?.handles(service) == true) services?.start(service) else super.startService(service)
        override fun stopService(name: Intent): Boolean =
            if (services?.handles(name) == true) services!!.stop(name) else super.stopService(name)
        override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean =
            if (services?.handles(service) == true) services!!.bind(service, conn, flags) else super.bindService(service, conn, flags)
        override fun unbindService(conn: ServiceConnection) {
            if (services?.unbind(conn) != true) super.unbindService(conn)
        }
    }

    /** The guest's own providers come from GuestContentProviders; any other authority from the host's resolver. */
    private inner class GuestResolver(context: Context, private val base: ContentResolver) : ContentResolver(context) {
        private fun own(name: String) = providers?.acquire(name) as? IContentProvider

        override fun acquireProvider(context: Context, name: String): IContentProvider? = own(name) ?: base.acquireProvider(name)
        override fun acquireUnstableProvider(context: Context, name: String): IContentProvider? =
            own(name) ?: base.acquireUnstableProvider(name)
        override fun releaseProvider(provider: IContentProvider): Boolean =
            providers?.owns(provider) == true || base.releaseProvider(provider)
        override fun releaseUnstableProvider(provider: IContentProvider): Boolean =
            providers?.owns(provider) == true || base.releaseUnstableProvider(provider)
        override fun unstableProviderDied(provider: IContentProvider) {
            if (providers?.owns(provider) != true) base.unstableProviderDied(provider)
        }
    }

    /** Back goes to the guest's activity; true when it was running to take it. */
    fun pressBack(): Boolean {
        val child = guest ?: return false
        @Suppress("DEPRECATION")
        child.onBackPressed()
        if (child.isFinishing) finish()
        return true
    }

    fun resume() { guest?.let(instrumentation::callActivityOnResume) }

    fun pause() { guest?.let(instrumentation::callActivityOnPause) }

    fun onConfigurationChanged(config: Configuration) { guest?.onConfigurationChanged(config) }

    fun onHostActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val child = guest ?: return false
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(child, requestCode, resultCode, data)
        return true
    }

    /** The guest's activity finishing ends the guest. */
    fun finishGuestActivity(child: Activity): Boolean {
        if (child !== guest) return false
        finish()
        return true
    }

    /** A start from the guest's activity goes out through the host, so its result comes back through onHostActivityResult. */
    fun startGuestActivity(intent: Intent, requestCode: Int): Boolean {
        if (guest == null) return false
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, requestCode)
        return true
    }

    private fun finish() {
        destroy()
        onFinished?.invoke()
    }

    fun destroy() {
        val child = guest ?: return
        guest = null
        runCatching {
            instrumentation.callActivityOnPause(child)
            instrumentation.callActivityOnStop(child)
            instrumentation.callActivityOnDestroy(child)
        }
        services?.destroyAll()
        services = null
        providers = null
        GuestService.stop(activity, if (activity is GuestActivity) GuestServiceGuest::class.java else GuestService::class.java)
    }

    private companion object {
        const val TAG = "Zenvotia"
    }
}
