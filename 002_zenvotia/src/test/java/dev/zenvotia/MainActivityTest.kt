/*
 * Robolectric tests drive the main screen through a Session and check what is shown by matching
 * against Ui.texts(). A Session opens with a list of file URIs, takes scripted steps such as
 * "click:", "longclick:", "type:", "pick:" and "grant", and receives further intents through
 * deliver. Most tests start from withGuest, which grants all-files access, imports guest.apk and
 * dismisses the import notice. The tests cover importing, duplicate detection, the file picker,
 * the storage prompt, search, both launch modes, pinned shortcuts and deletion.
 */
package dev.zenvotia

import android.content.pm.ShortcutManager
import android.net.Uri
import dev.zenvotia.start.Session
import dev.zenvotia.start.Ui
import dev.zenvotia.start.grantAllFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * The guest APK is read from the test resources, and the !! makes creating the test class fail
     * if it is missing.
     */
    private val guestApk = File(javaClass.getResource("/guest.apk")!!.toURI())

    /**
     * This is a substring match, so shows("Test Guest") is also true while "Test Guest is already
     * in the library" is on screen.
     */
    private fun shows(text: String) = Ui.texts().any { it.contains(text) }

    /**
     * The failure message lists every text currently on screen, so a missing label can be told
     * apart from a reworded one.
     */
    private fun assertShows(text: String) = assertTrue("$text not in ${Ui.texts()}", shows(text))

    /** The shell with the test guest imported through a VIEW intent, its notice dismissed. */
    private fun withGuest(): Session = Session().apply {
        // Access is granted before open because without it the screen shows the all-files prompt
        // instead, as storagePromptShowsUntilAllFilesAccessIsGranted shows.
        grantAllFiles()
        open(listOf(Uri.fromFile(guestApk)))
        assertShows("Added Test Guest")
        // The notice is dismissed so that later clicks reach the library instead of the dialog.
        step("click:OK")
    }

    @Test
    fun viewIntentImportsTheApkAndTheSameApkAgainIsADuplicate() {
        val session = withGuest()
        assertShows("Test Guest")
        // The same file arrives a second time through a VIEW intent delivered to the running
        // session.
        session.deliver(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(guestApk)))
        assertShows("Test Guest is already in the library")
    }

    @Test
    fun twoDifferentApksImportOneAfterAnother() {
        val session = Session()
        grantAllFiles()
        // Both APKs are passed in one open call, so guest2.apk must sit next to guest.apk in the
        // test resources.
        session.open(listOf(guestApk, File(guestApk.parentFile, "guest2.apk")).map { Uri.fromFile(it) })
        assertShows("Added Test Guest")
        // The package names are sorted because the test does not assume an import order.
        assertEquals(listOf("dev.zenvotia.testguest", "dev.zenvotia.testguest2"), (session.current as MainActivity).library.read().map { it.packageName }.sorted())
    }

    @Test
    fun pickerImportsAnApkAndAnUnreadableFileSaysSo() {
        val session = Session()
        grantAllFiles()
        // An empty list opens the shell with no file, which leaves the library empty.
        session.open(emptyList())
        assertShows("No apps yet")
        // The file has an .apk name but text content, so it is rejected by its content, not its
        // extension.
        val text = temp.newFile("notes.apk").apply { writeText("not an apk") }
        session.step("click:Add APK")
        session.step("pick:$text")
        assertShows("The file is not a readable APK")
        session.step("click:OK")
        session.step("click:Add APK")
        session.step("pick:$guestApk")
        assertShows("Added Test Guest")
    }

    @Test
    fun storagePromptShowsUntilAllFilesAccessIsGranted() {
        val session = Session()
        session.open(emptyList())
        assertShows("needs access to all files")
        session.step("grant")
        assertFalse(shows("needs access to all files"))
    }

    @Test
    fun appsScreenSearchFiltersTheTiles() {
        val session = withGuest()
        session.step("click:Apps")
        session.step("type:guest")
        assertShows("Test Guest")
        // A query that matches nothing hides the tile, and switching to Home shows it again.
        session.step("type:nothing like it")
        assertFalse(shows("Test Guest"))
        session.step("click:Home")
        assertShows("Test Guest")
    }

    @Test
    fun tileLaunchesTheGuestInItsOwnTask() {
        val session = withGuest()
        // With the default launch mode, a tap moves the session to GuestActivity.
        session.step("click:Test Guest")
        assertTrue(session.current is GuestActivity)
        assertShows("Hello from guest")
    }

    @Test
    fun hostedLaunchShowsTheGuestInTheShellAndCloseActionEndsIt() {
        // Hosted mode is set before the session starts, so the guest is shown inside MainActivity.
        LaunchMode.setStandalone(RuntimeEnvironment.getApplication(), false)
        val session = withGuest()
        session.step("click:Test Guest")
        assertTrue(session.current is MainActivity)
        assertShows("Hello from guest")
        session.deliver(android.content.Intent("dev.zenvotia.CLOSE"))
        assertFalse(shows("Hello from guest"))
        assertShows("Test Guest")
    }

    @Test
    fun tileMenuPinsAShortcutThatLaunchesTheApp() {
        val session = withGuest()
        session.step("longclick:Test Guest")
        session.step("click:Add shortcut")
        session.step("longclick:Test Guest")
        assertShows("Open")
        val manager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)!!
        // single() fails unless exactly one shortcut was pinned.
        val shortcut = manager.pinnedShortcuts.single()
        // The shortcut intent carries the guest package name in the "launch" extra.
        assertEquals("dev.zenvotia.testguest", shortcut.intent!!.getStringExtra("launch"))
        session.deliver(shortcut.intent!!)
        assertTrue(session.current is GuestActivity)
    }

    @Test
    fun tileMenuDeletesTheApp() {
        val session = withGuest()
        session.step("longclick:Test Guest")
        session.step("click:Delete")
        assertShows("No apps yet")
    }
}
