/*
 * The start: Robolectric is the app's host here. This class does the host's part and no more: it
 * creates the app and MainActivity through Robolectric's activity controller, hands each APK path
 * in as a VIEW intent, acts out the steps given on the command line as the user and the system
 * would, starts or answers each activity the app starts, prints the text on screen after each step
 * and saves a PNG of the window at the end.
 */
package dev.zenvotia.start

import android.app.Activity
import android.app.AppOpsManager
import android.app.Service
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import dev.zenvotia.GuestActivity
import dev.zenvotia.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

object Start {
    /** Arguments: APK paths, then steps: grant, click:TEXT, longclick:TEXT, type:TEXT, pick:FILE[,FILE…], back, shortcut:LABEL, notification:TEXT. */
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(ARGS, args.joinToString("\n"))
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    private const val ARGS = "zenvotia.start.args"

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Run {
        @Test
        fun run() {
            val args = System.getProperty(ARGS).orEmpty().split("\n").filter { it.isNotEmpty() }
            val session = Session()
            val apks = args.takeWhile { it.endsWith(".apk") && !it.contains(':') }
            session.open(apks.map { Uri.fromFile(File(it).absoluteFile) })
            session.print("start")
            for (step in args.drop(apks.size)) {
                session.step(step)
                if (session.ended) {
                    println("--- $step: the app's last activity finished")
                    return
                }
                session.print(step)
            }
            val png = File("zenvotia-screen.png").absoluteFile
            session.png(png)
            println("window saved to $png")
        }
    }
}

/** The user allowing all-files access in the system's settings. */
fun grantAllFiles() = allFiles(AppOpsManager.MODE_ALLOWED)

fun allFiles(mode: Int) = RuntimeEnvironment.getApplication().let { app ->
    app.getSystemService(AppOpsManager::class.java)!!
        .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
}

/** The host side of one run: the activities on screen and the system's answers to them. */
class Session {
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private var picker: Intent? = null
    private val services = HashMap<String, ServiceController<out Service>>()

    /** The system's all-files access screen covers the app's top activity. */
    private var accessScreen = false

    init {
        // The device's shared storage, as the system mounts it.
        ShadowEnvironment.addExternalDir("sdcard")
        // A new install has no all-files access until the user grants it.
        allFiles(AppOpsManager.MODE_DEFAULT)
        // Frames come as the clock moves, as on a device; Robolectric would otherwise move the
        // clock on by itself for each frame, so an endless animation never lets setup() end.
        ShadowChoreographer.setPaused(true)
    }

    val current: Activity get() = controllers.last().get()

    /** The app's last activity has finished. */
    val ended: Boolean get() = controllers.size == 1 && current.isFinishing

    fun open(apks: List<Uri>) {
        val first = apks.firstOrNull()?.let { view(it) }
        controllers += Robolectric.buildActivity(MainActivity::class.java, first).setup()
        settle()
        apks.drop(1).forEach { deliver(view(it)) }
    }

    /** An intent the system hands to the running activity it names (MainActivity when it names none). */
    fun deliver(intent: Intent) {
        val target = running(intent) ?: controllers.first()
        forgetOwnApks()
        target.newIntent(intent)
        settle()
    }

    /** The topmost running activity that [intent] names. */
    private fun running(intent: Intent) = controllers.lastOrNull { it.get().javaClass.name == intent.component?.className }

    private fun view(uri: Uri) = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
        .setClassName("dev.zenvotia", MainActivity::class.java.name)

    fun step(step: String) {
        val (verb, value) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "grant" -> {
                grantAllFiles()
                if (accessScreen) leaveAccessScreen() else controllers.last().pause().resume()
            }
            "click" -> Ui.act(value, SemanticsActions.OnClick)
            "longclick" -> Ui.act(value, SemanticsActions.OnLongClick)
            "type" -> Ui.type(value)
            "pick" -> answerPicker(value.split(',').map { Uri.fromFile(File(it).absoluteFile) })
            "back" -> if (accessScreen) leaveAccessScreen() else (current as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            // The user taps a pinned shortcut on the home screen.
            "shortcut" -> deliver(
                current.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.first { it.shortLabel == value }.intent!!,
            )
            // The user taps the action TEXT on the app's posted notification.
            "notification" -> current.getSystemService(NotificationManager::class.java)!!.let { shadowOf(it).allNotifications }
                .flatMap { it.actions.orEmpty().toList() }.first { it.title == value }.actionIntent.send()
            else -> error("unknown step $step")
        }
        settle()
    }

    /** The user comes back from the all-files access screen to the activity it covered. */
    private fun leaveAccessScreen() {
        accessScreen = false
        controllers.last().restart().resume()
    }

    private fun answerPicker(files: List<Uri>) {
        val request = picker ?: error("no document picker is open")
        picker = null
        val data = Intent().setData(files.first())
        if (files.size > 1) {
            data.clipData = ClipData.newRawUri("", files.first()).apply { files.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        forgetOwnApks()
        shadowOf(current).receiveResult(request, Activity.RESULT_OK, data)
    }

    /**
     * A device reads an APK again once it is rewritten; Robolectric keeps each APK's parsed assets
     * per path for the whole process (ApkAssetsCache). So the app's own files (its import scratch
     * file among them) are dropped from that cache before the app reads a new one.
     */
    private fun forgetOwnApks() {
        val cache = Class.forName("org.robolectric.res.android.ApkAssetsCache").getDeclaredField("cachedApkAssetsPtrs")
            .apply { isAccessible = true }.get(null) as HashMap<*, *>
        val own = RuntimeEnvironment.getApplication().dataDir.path
        cache.keys.removeAll { it.toString().contains(own) }
    }

    /** Runs the main looper dry and answers what the app started, as the system would, until nothing is left. */
    fun settle() {
        var seen = emptyList<String>()
        var quiet = 0
        repeat(1500) {
            // Frames come every 16 ms; background work (imports, launches) runs meanwhile. Done
            // once the screen has stayed the same for a while with no background work running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(4)
            val texts = Ui.texts()
            quiet = if (texts == seen && !working()) quiet + 1 else 0
            seen = texts
            if (quiet > 10) return
            // A finished activity leaves the screen, uncovering the one below.
            if (controllers.size > 1 && current.isFinishing) {
                controllers.removeAt(controllers.size - 1).pause().stop().destroy()
                controllers.last().resume()
            }
            runServices()
            val started = controllers.firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity } ?: return@repeat
            val running = running(started)
            when {
                started.action == Intent.ACTION_OPEN_DOCUMENT -> picker = started
                started.action in ALL_FILES_ACCESS -> {
                    accessScreen = true
                    controllers.last().pause().stop()
                }
                // An action for an activity that is running reaches that one.
                started.action != null && running != null -> running.newIntent(started)
                started.component?.className == GuestActivity::class.java.name -> {
                    controllers.last().pause()
                    controllers += Robolectric.buildActivity(GuestActivity::class.java, started).setup()
                }
                started.component?.className == MainActivity::class.java.name ->
                    (controllers.first() as ActivityController<MainActivity>).newIntent(started)
            }
        }
    }

    /** Creates and starts the services the app starts, and destroys those it stops, as the system does. */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.nextStartedService?.let { intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, services.size)
        }
        app.nextStoppedService?.let { intent -> services.remove(intent.component!!.className)?.destroy() }
    }

    private companion object {
        val ALL_FILES_ACCESS = listOf(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
        )
    }

    private fun working() = Thread.getAllStackTraces().keys.any {
        (it.name.startsWith("DefaultDispatcher-worker") || it.name.startsWith("zenvotia-")) && it.state == Thread.State.RUNNABLE
    }

    fun print(step: String) {
        println("--- $step (${current.javaClass.simpleName})")
        Ui.texts().forEach { println(it) }
    }

    fun png(file: File) {
        val view = current.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Reads and acts on what the windows show: Compose semantics and plain text views. */
object Ui {
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun nodes(): List<SemanticsNode> = windows().flatMap(::views).filterIsInstance<RootForTest>()
        .flatMap { layout(it as View); all(it.semanticsOwner.rootSemanticsNode) }

    /** Brings a pending layout up to date, as the next frame's draw would (Compose lays out when it draws). */
    private fun layout(view: View) {
        view.javaClass.getMethod("measureAndLayout", Boolean::class.java).invoke(view, false)
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun text(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /** Every text on screen, window by window. */
    fun texts(): List<String> =
        nodes().map(::text).filter { it.isNotBlank() } +
            windows().flatMap(::views).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    fun <T : Function<Boolean>> act(text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<T>>) {
        val node = nodes().lastOrNull { text(it).contains(text) && it.config.getOrNull(action) != null }
        if (node == null) {
            val view = windows().flatMap(::views).filterIsInstance<TextView>().lastOrNull { it.text.contains(text) }
                ?: error("nothing on screen says \"$text\"")
            if (action == SemanticsActions.OnLongClick) view.performLongClick() else view.performClick()
            return
        }
        @Suppress("UNCHECKED_CAST")
        (node.config[action].action as () -> Boolean)()
    }

    /** Types into the focused field, or the only text field on screen. */
    fun type(value: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
            ?: error("no text field on screen")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    }
}
