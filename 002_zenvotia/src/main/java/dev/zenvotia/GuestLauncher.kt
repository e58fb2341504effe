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
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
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
    /** The guest's activities shown in the host, the top one last, each with the request code it was started for. */
    private val stack = ArrayList<Pair<Activity, Int>>()
    private val guest: Activity? get() = stack.lastOrNull()?.first
    /** Requests a guest activity sent out through the host, by request code, to the activity that made each. */
    private val outgoing = HashMap<Int, Activity>()
    private var application: Application? = null
    private var context: GuestContext? = null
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
            ?: throw IOException(activity.getString(R.string.error_no_launcher, app.label))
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
            ?: throw IOException(activity.getString(R.string.error_resources, app.label))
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
        val info = prepared.archive?.applicationInfo
            ?.apply { sourceDir = app.path; publicSourceDir = app.path; nativeLibraryDir = prepared.natives.absolutePath }
        val packageManager = GuestPackageManager(
            activity.packageManager, info, app.path, prepared.resources, prepared.natives.absolutePath,
            activity.packageName, GuestServicesFramework.shown(activity, pkg),
        )
        val context = GuestContext(activity, pkg, prepared, packageManager)
        this.context = context
        services = GuestServices(context, prepared.loader, pkg) { application }
        providers = GuestContentProviders(
            context, prepared.loader, pkg,
            prepared.archive?.providers,
        )
        val application = instrumentation.newApplication(
            prepared.loader, info?.className ?: Application::class.java.name, context,
        )
        this.application = application
        instrumentation.callApplicationOnCreate(application)

        stage(LaunchStage.SURFACE)
        ZenvotiaLog.i(TAG, "gl api: ${detectGlApi(activity, app)}")
        stage(LaunchStage.ACTIVITY)
        applyScreenSettings(pkg)
        show(Intent(Intent.ACTION_MAIN).setClassName(pkg, prepared.launcher), -1)
        GuestService.start(activity, activity.javaClass, if (activity is GuestActivity) GuestServiceGuest::class.java else GuestService::class.java)
        stage(LaunchStage.READY)
    }

    /** The screen settings for [pkg]: its refresh rate (unless auto) and, with widescreen on, the cutout area. */
    private fun applyScreenSettings(pkg: String) {
        val rate = GuestScreen.refreshRate(activity, pkg)
        activity.window.attributes = activity.window.attributes.apply {
            if (rate != GuestScreen.AUTO_RATE) preferredRefreshRate = rate.toFloat()
            if (GuestScreen.widescreen(activity)) {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    /** Creates the guest activity [intent] names, with the host as parent, and shows it on top of the others. */
    private fun show(intent: Intent, requestCode: Int) {
        val context = context!!
        val component = intent.component!!
        val info = context.packageManager.getActivityInfo(component, 0)
        guest?.let(instrumentation::callActivityOnPause)
        val child = instrumentation.newActivity(
            context.classLoader.loadClass(component.className), context, null, application, intent,
            info, info.loadLabel(context.packageManager), activity, null, null,
        )
        stack += child to requestCode
        instrumentation.callActivityOnCreate(child, null)
        instrumentation.callActivityOnStart(child)
        instrumentation.callActivityOnResume(child)
        showDecor(child)
    }

    private fun showDecor(child: Activity) {
        val decor = child.window.decorView
        (decor.parent as? ViewGroup)?.removeView(decor)
        activity.setContentView(decor)
    }

    /** The host seen as the guest: its package, folders, application, package manager, resources, class loader and services. */
    private inner class GuestContext(
        base: Context, private val pkg: String, private val prepared: Prepared, private val manager: PackageManager,
    ) : ContextWrapper(base) {
        override fun getPackageManager(): PackageManager = manager
        override fun getResources(): Resources = prepared.resources
        override fun getAssets(): AssetManager = prepared.resources.assets
        override fun getClassLoader(): ClassLoader = prepared.loader
        override fun getApplicationContext(): Context = application ?: this
        override fun getPackageName(): String = pkg
        override fun getApplicationInfo(): ApplicationInfo = manager.getApplicationInfo(pkg, 0)
        override fun getDataDir(): File = GuestStorage.dataDir(pkg)
        override fun getFilesDir(): File = File(dataDir, "files")
        override fun getCacheDir(): File = File(dataDir, "cache")
        override fun getDatabasePath(name: String): File = File(File(dataDir, "databases"), name)
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            getSharedPreferences(File(File(dataDir, "shared_prefs"), "$name.xml"), mode)
        override fun getExternalFilesDir(type: String?): File = GuestStorage.externalFilesDir(pkg).let { if (type == null) it else File(it, type) }
        override fun getExternalCacheDir(): File = GuestStorage.externalCacheDir(pkg)
        override fun getObbDir(): File = GuestStorage.obbDir(pkg)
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
        if (child.isFinishing) finishGuestActivity(child)
        return true
    }

    fun resume() { guest?.let(instrumentation::callActivityOnResume) }

    fun pause() { guest?.let(instrumentation::callActivityOnPause) }

    fun onConfigurationChanged(config: Configuration) { guest?.onConfigurationChanged(config) }

    /** A result for a request the guest sent out through the host goes to the activity that made it. */
    fun onHostActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val child = outgoing.remove(requestCode) ?: return false
        deliverResult(child, requestCode, resultCode, data)
        return true
    }

    private fun deliverResult(child: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(child, requestCode, resultCode, data)
    }

    /**
     * A guest activity finishing leaves the screen: the one below shows again and gets the result
     * it asked for. The last one finishing ends the guest.
     */
    fun finishGuestActivity(child: Activity): Boolean {
        val index = stack.indexOfFirst { it.first === child }
        if (index < 0) return false
        if (stack.size == 1) {
            finish()
            return true
        }
        val requestCode = stack.removeAt(index).second
        val top = index == stack.size
        instrumentation.callActivityOnPause(child)
        instrumentation.callActivityOnStop(child)
        instrumentation.callActivityOnDestroy(child)
        if (requestCode >= 0) {
            val result = Activity::class.java.getDeclaredField("mResultCode").apply { isAccessible = true }.getInt(child)
            val data = Activity::class.java.getDeclaredField("mResultData").apply { isAccessible = true }.get(child) as Intent?
            deliverResult(stack[index - 1].first, requestCode, result, data)
        }
        if (top) {
            showDecor(guest!!)
            instrumentation.callActivityOnResume(guest!!)
        }
        return true
    }

    /**
     * A start from a guest activity: one of the guest's own activities opens on top of it in the
     * host; any other intent goes out through the host, its result back through onHostActivityResult.
     */
    fun startGuestActivity(intent: Intent, requestCode: Int): Boolean {
        val child = guest ?: return false
        val context = context!!
        val own = context.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == context.packageName }
        if (own != null) {
            show(Intent(intent).setClassName(own.packageName, own.name), requestCode)
            return true
        }
        if (requestCode >= 0) outgoing[requestCode] = child
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, requestCode)
        return true
    }

    private fun finish() {
        destroy()
        onFinished?.invoke()
    }

    fun destroy() {
        if (stack.isEmpty()) return
        val children = stack.map { it.first }.reversed()
        stack.clear()
        outgoing.clear()
        for (child in children) runCatching {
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
