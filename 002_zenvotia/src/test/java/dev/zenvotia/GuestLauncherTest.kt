package dev.zenvotia

import android.net.Uri
import com.android.tools.smali.dexlib2.DexFileFactory
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.iface.instruction.ReferenceInstruction
import com.android.tools.smali.dexlib2.iface.reference.MethodReference
import dev.zenvotia.start.Session
import dev.zenvotia.start.Ui
import dev.zenvotia.start.grantAllFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        assertTrue(current is GuestActivity)
    }

    @Test
    fun launchRunsEachStageInOrderToTheGuestsScreen() {
        launched()
        assertShows("Hello from guest")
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
        assertShows("provider answered first")
        assertShows("package dev.zenvotia.testguest files ${GuestStorage.dataDir("dev.zenvotia.testguest")}/files")
        assertEquals("start 1", File(GuestStorage.dataDir("dev.zenvotia.testguest"), "files/note").readText())
        session.step("click:Hello from guest")
        assertShows("Second activity")
        session.step("back")
        assertShows("Result from second")
        assertTrue(session.current is GuestActivity)
    }

    @Test
    fun backReachesTheGuestFirstAndItsFinishEndsTheHost() {
        val session = launched()
        session.step("back")
        assertTrue(session.current is MainActivity)
    }

    @Test
    fun notificationCloseActionEndsTheGuest() {
        val session = launched()
        session.step("notification:Close")
        assertTrue(session.current is MainActivity)
    }

    @Test
    fun launchBeforeTheGrantAsksForAccessAndWithoutItSaysWhy() {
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
        val broken = temp.newFile("broken.apk").apply { writeText("not an apk") }
        GuestActivity.start(session.current, broken.path, "Broken", null)
        session.settle()
        assertShows("Tap to close")
    }

    @Test
    fun rewriteSendsEnvironmentCallsToGuestEnvironment() {
        val dex = temp.newFile("classes.dex")
        ZipFile(guestApk).use { zip -> zip.getInputStream(zip.getEntry("classes.dex")).use { dex.writeBytes(it.readBytes()) } }
        GuestDex.rewrite(dex, "dev.zenvotia.testguest", temp.newFolder("data"), temp.newFolder("obb"), "/cpuinfo")
        val calls = DexFileFactory.loadDexFile(dex, Opcodes.getDefault()).classes
            .flatMap { it.methods }.flatMap { it.implementation?.instructions ?: emptyList() }
            .mapNotNull { ((it as? ReferenceInstruction)?.reference as? MethodReference) }
            .filter { it.name == "getExternalStorageDirectory" }
        assertEquals(listOf("Ldev/zenvotia/GuestEnvironment;"), calls.map { it.definingClass })
    }
}
