/*
 * Robolectric tests of importing data for the test guest. Four tests go through picked(), which
 * grants all-files access, opens the shell with guest.apk, confirms with OK, opens Add data and
 * answers the document picker with a file; they then check the screen and the bytes under
 * GuestStorage's folders. The other two call GuestData.copy and GuestData.extract directly on temp
 * files.
 */
package dev.zenvotia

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
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class DataImportTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * File(URI) accepts only file: URIs, so guest.apk must be a plain file on the test class path.
     */
    private val guestApk = File(javaClass.getResource("/guest.apk")!!.toURI())

    /**
     * On failure the message lists every text on screen, window by window.
     */
    private fun assertShows(text: String) = assertTrue("$text not in ${Ui.texts()}", Ui.texts().any { it.contains(text) })

    private fun zip(name: String, vararg entries: Pair<String, String>): File = temp.newFile(name).apply {
        // Closing the stream through use writes the zip's central directory; without it the
        // archive could not be read back.
        ZipOutputStream(outputStream()).use { out ->
            for ((path, text) in entries) {
                out.putNextEntry(ZipEntry(path))
                out.write(text.toByteArray())
            }
        }
    }

    /** The shell with the test guest imported, [file] picked through Add data. */
    private fun picked(file: File): Session = Session().apply {
        // Access is granted before the shell opens, so the import runs with all-files access
        // already allowed.
        grantAllFiles()
        open(listOf(Uri.fromFile(guestApk)))
        // Each step settles the session before returning, so the next click sees the screen this
        // one left.
        step("click:OK")
        step("click:Add data")
        // Fails with "no document picker is open" unless Add data started one.
        step("pick:$file")
    }

    @Test
    fun pickedZipExtractsIntoTheChosenPlaceOfTheApp() {
        val archive = zip("saves.zip", "files/save.dat" to "level 3")
        val session = picked(archive)
        session.step("click:App data")
        session.step("click:Extract")
        // "level 3" is 7 bytes, so the summary counts one file, 7 bytes and no skipped entries.
        assertShows("1 files, 7 bytes, 0 skipped")
        assertEquals("level 3", File(GuestStorage.dataDir("dev.zenvotia.testguest"), "files/save.dat").readText())
        // No text with a percent sign may remain on screen once extraction has settled.
        assertFalse(Ui.texts().any { it.contains("%") })
    }

    @Test
    fun pickedExpansionFileGoesIntoItsAppsObbFolder() {
        val obb = temp.newFile("main.1.dev.zenvotia.testguest.obb").apply { writeText("pack") }
        picked(obb)
        assertShows("Placed for dev.zenvotia.testguest")
        // The file keeps its name and lands in the obb folder of the package its name contains.
        assertEquals("pack", File(GuestStorage.obbDir("dev.zenvotia.testguest"), obb.name).readText())
    }

    @Test
    fun zipIntoTheSharedFolderPutsAnExpansionInItsAppsObbFolder() {
        // The entry sits under Android/obb/ of the shared folder, so extracting there must land it
        // in that package's obb folder.
        val archive = zip("obb.zip", "Android/obb/main.1.dev.zenvotia.testguest.obb" to "pack")
        val session = picked(archive)
        session.step("click:Shared folder")
        session.step("click:Extract")
        assertEquals("pack", File(GuestStorage.obbDir("dev.zenvotia.testguest"), "main.1.dev.zenvotia.testguest.obb").readText())
    }

    @Test
    fun copyThatEndsBeforeTheKnownSizeFailsAndPlacesNothing() {
        val target = File(temp.root, "main.1.dev.zenvotia.testguest.obb")
        // The stream holds 4 bytes but 10 are expected, so copy must return false and leave no
        // file at the target.
        assertFalse(GuestData.copy("pack".byteInputStream(), target, 10))
        assertFalse(target.exists())
    }

    @Test
    fun unknownFileSaysItIsNeitherKind() {
        val notes = temp.newFile("notes.txt").apply { writeText("hello") }
        picked(notes)
        assertShows("notes.txt is neither an expansion file nor a zip archive.")
    }

    @Test
    fun extractSkipsEntriesThatEscapeTheRoot() {
        val root = temp.newFolder("root")
        // "../outside.txt" resolves beside root rather than inside it; only inside.txt's one byte
        // may be written into root.
        val archive = zip("evil.zip", "../outside.txt" to "x", "inside.txt" to "y")
        val result = GuestData.extract(archive.inputStream(), root, archive.length())
        assertEquals(GuestData.Extract(1, 1, 1), result)
        assertFalse(File(root.parentFile, "outside.txt").exists())
    }
}
