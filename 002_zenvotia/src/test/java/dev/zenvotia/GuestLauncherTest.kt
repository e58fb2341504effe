/*
 * Robolectric tests of launching the test guest inside the host. launched() grants access, imports
 * guest.apk, confirms and taps the guest's tile, leaving a GuestActivity on top; the tests then
 * check the logged launch stages, the guest's provider, service, second activity and result, back
 * and notification handling, and the screens for missing access and an unreadable APK. Other tests
 * drive single parts directly: GuestDex.rewrite on the guest's dex and on a hand-built one,
 * GuestPackageManager's metadata for a package other than the guest, and GuestServices' unbinding
 * of a service with two connections.
 */
package dev.zenvotia

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import com.android.tools.smali.dexlib2.AccessFlags
import com.android.tools.smali.dexlib2.Opcode
import com.android.tools.smali.dexlib2.DexFileFactory
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.iface.instruction.ReferenceInstruction
import com.android.tools.smali.dexlib2.iface.reference.MethodReference
import com.android.tools.smali.dexlib2.immutable.ImmutableClassDef
import com.android.tools.smali.dexlib2.immutable.ImmutableDexFile
import com.android.tools.smali.dexlib2.immutable.ImmutableMethod
import com.android.tools.smali.dexlib2.immutable.ImmutableMethodImplementation
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction10x
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction21c
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction35c
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableMethodReference
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableStringReference
import com.android.tools.smali.dexlib2.writer.io.FileDataStore
import com.android.tools.smali.dexlib2.writer.pool.DexPool
import dev.zenvotia.start.Session
import dev.zenvotia.start.Ui
import dev.zenvotia.start.grantAllFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class GuestLauncherTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val guestApk = File(javaClass.getResource("/guest.apk")!!.toURI())

    private fun assertShows(text: String) = assertTrue("$text not in ${Ui.texts()}", Ui.texts().any { it.contains(text) })

    /** The test guest imported and launched from its tile into GuestActivity. */
    private fun launched(): Session = Session().apply {
        grantAllFiles()
        open(listOf(Uri.fromFile(guestApk)))
        step("click:OK")
        step("click:Test Guest")
        // Stops the test here if the tile did not bring a GuestActivity to the top, so later steps
        // never run against the shell.
        assertTrue(current is GuestActivity)
    }

    @Test
    fun launchRunsEachStageInOrderToTheGuestsScreen() {
        launched()
        assertShows("Hello from guest")
        // Only Zenvotia-tagged messages beginning with "stage " are compared, so other log lines
        // leave the order check alone.
        val stages = ShadowLog.getLogsForTag("Zenvotia").map { it.msg }.filter { it.startsWith("stage ") }
        // The import already prepared the dex (Library's prewarm), so the launch finds it cached.
        assertEquals(
            listOf("PREPARE", "DEX", "NATIVE", "RESOURCES", "SURFACE", "ACTIVITY", "READY")
                .map { "stage $it" },
            stages,
        )
    }

    @Test
    fun guestRunsAsItselfWithItsProviderServiceAndSecondActivity() {
        val session = launched()
        // The text is NoteProvider's row for the path segment "first", queried by HelloActivity as
        // it is created.
        assertShows("provider answered first")
        // The guest must see its own package name and a files folder under GuestStorage's data
        // folder for that package.
        assertShows("package dev.zenvotia.testguest files ${GuestStorage.dataDir("dev.zenvotia.testguest")}/files")
        // Session passes the count of running services as the start id, so the first start, with
        // one service created, writes "start 1".
        assertEquals("start 1", File(GuestStorage.dataDir("dev.zenvotia.testguest"), "files/note").readText())
        // Tapping the greeting starts SecondActivity for a result with request code 7.
        session.step("click:Hello from guest")
        assertShows("Second activity")
        // Back finishes SecondActivity; the RESULT_OK and "from second" it set in onCreate must
        // reach HelloActivity, which then shows "Result from second".
        session.step("back")
        assertShows("Result from second")
        assertTrue(session.current is GuestActivity)
    }

    @Test
    fun backReachesTheGuestFirstAndItsFinishEndsTheHost() {
        val session = launched()
        // Back on the guest's first activity finishes its GuestActivity; Session removes that
        // controller, leaving the shell's MainActivity current.
        session.step("back")
        assertTrue(session.current is MainActivity)
    }

    @Test
    fun notificationCloseActionEndsTheGuest() {
        val session = launched()
        // Fires the Close action of a posted notification; the step throws if no notification has
        // an action with that title.
        session.step("notification:Close")
        assertTrue(session.current is MainActivity)
    }

    @Test
    fun launchBeforeTheGrantAsksForAccessAndWithoutItSaysWhy() {
        // Without grantAllFiles, Session starts with access at MODE_DEFAULT, so the launch opens
        // the all-files access screen and back leaves it ungranted; GuestActivity then stays on
        // top and says why it cannot run.
        val session = Session()
        session.open(listOf(Uri.fromFile(guestApk)))
        session.step("click:OK")
        session.step("click:Test Guest")
        session.step("back")
        assertShows("needs access to all files to keep the apps' data")
        assertTrue(session.current is GuestActivity)
    }

    @Test
    fun unreadableApkShowsTheFailure() {
        val session = Session()
        grantAllFiles()
        session.open(emptyList())
        // A file with the .apk extension but plain text inside.
        val broken = temp.newFile("broken.apk").apply { writeText("not an apk") }
        GuestActivity.start(session.current, broken.path, "Broken", null)
        // Settling answers whatever the call started, building the GuestActivity the way the
        // system would.
        session.settle()
        assertShows("Tap to close")
    }

    /** The classes that [dex]'s calls named [name] go to once GuestDex has rewritten it. */
    private fun rewrittenCalls(dex: File, name: String): List<String> {
        // The test reads the same file back afterwards, so it relies on rewrite replacing the dex
        // in place.
        GuestDex.rewrite(dex, "dev.zenvotia.testguest", temp.newFolder("data"), temp.newFolder("obb"), "/cpuinfo")
        // Yields the defining class of every method reference called name, one entry per call
        // site, so two calls to it give two entries.
        return DexFileFactory.loadDexFile(dex, Opcodes.getDefault()).classes
            .flatMap { it.methods }.flatMap { it.implementation?.instructions ?: emptyList() }
            .mapNotNull { ((it as? ReferenceInstruction)?.reference as? MethodReference) }
            .filter { it.name == name }.map { it.definingClass }
    }

    @Test
    fun rewriteSendsEnvironmentCallsToGuestEnvironment() {
        val dex = temp.newFile("classes.dex")
        // The guest APK's classes.dex is copied out to a temp file for rewriting.
        ZipFile(guestApk).use { zip -> zip.getInputStream(zip.getEntry("classes.dex")).use { dex.writeBytes(it.readBytes()) } }
        // One entry is expected, so exactly one call site in the guest's dex names that method,
        // and it must now go to GuestEnvironment.
        assertEquals(listOf("Ldev/zenvotia/GuestEnvironment;"), rewrittenCalls(dex, "getExternalStorageDirectory"))
    }

    @Test
    fun rewriteSendsALoneSystemLoadToGuestNatives() {
        val load = ImmutableMethodReference("Ljava/lang/System;", "load", listOf("Ljava/lang/String;"), "V")
        // A one-register static method: const-string puts "libgame.so" in v0, invoke-static passes
        // v0 to System.load, then return-void.
        val code = ImmutableMethodImplementation(1, listOf(
            ImmutableInstruction21c(Opcode.CONST_STRING, 0, ImmutableStringReference("libgame.so")),
            ImmutableInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 0, 0, 0, 0, load),
            ImmutableInstruction10x(Opcode.RETURN_VOID)), null, null)
        val method = ImmutableMethod("LGame;", "start", null, "V", AccessFlags.STATIC.value, null, null, code)
        val dex = temp.newFile("classes.dex")
        // Writes a dex holding the single public class Game with that method.
        DexPool.writeTo(FileDataStore(dex), ImmutableDexFile(Opcodes.getDefault(),
            listOf(ImmutableClassDef("LGame;", AccessFlags.PUBLIC.value, "Ljava/lang/Object;", null, null, null, null, listOf(method)))))
        // After rewriting, that System.load call must name GuestNatives as its class.
        assertEquals(listOf("Ldev/zenvotia/GuestNatives;"), rewrittenCalls(dex, "load"))
    }

    @Test
    fun guestPackageManagerGivesOtherPackagesTheirOwnMetadata() {
        val app = RuntimeEnvironment.getApplication()
        // The guest's application info carries the metadata value "guest" under key.
        val archive = ApplicationInfo().apply { packageName = "dev.zenvotia.testguest"; metaData = Bundle().apply { putString("key", "guest") } }
        val manager = GuestPackageManager(app.packageManager, archive, guestApk.path, null, "/lib", app.packageName, false)
        // Asking for the host's own package with GET_META_DATA must not return the guest's "guest"
        // value.
        assertNull(manager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData?.getString("key"))
    }

    @Test
    fun guestServiceIsUnboundOnlyWhenItsLastConnectionGoes() {
        val app = RuntimeEnvironment.getApplication()
        // Built with the test's class loader, so CountingService, a nested class here, can be
        // found.
        val services = GuestServices(app, javaClass.classLoader!!, app.packageName) { app }
        val intent = Intent().setClassName(app.packageName, CountingService::class.java.name)
        // Two distinct connections bound to the same service intent.
        val connections = List(2) { object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {}
        } }
        connections.forEach { services.bind(intent, it, 0) }
        // Idling the main looper delivers the pending bind callbacks before any unbind.
        shadowOf(Looper.getMainLooper()).idle()
        // Each connection is paired with the unbind count expected after it goes: 0 after the
        // first, 1 after the second.
        for ((connection, unbinds) in connections.zip(listOf(0, 1))) {
            services.unbind(connection)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(unbinds, CountingService.unbinds)
        }
    }

    class CountingService : Service() {
        override fun onBind(intent: Intent?): IBinder = Binder()
        /**
         * Returns false and counts each call, so the test can see exactly when the service was
         * unbound.
         */
        override fun onUnbind(intent: Intent?): Boolean = false.also { unbinds++ }
        /**
         * A static counter, so the test reads it without a reference to the service instance
         * GuestServices creates.
         */
        companion object { var unbinds = 0 }
    }
}
