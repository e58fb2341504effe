/*
 * Robolectric tests check that settings are stored. Global settings are changed on the Settings
 * screen and read back through their accessors and through a fresh Session. Per-app overrides are
 * set from a tile's long-press menu, and UpdateRules is tested as plain functions without any UI.
 */
package dev.zenvotia

import android.net.Uri
import dev.zenvotia.start.Session
import dev.zenvotia.start.Ui
import dev.zenvotia.start.grantAllFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter is used so that every access returns the application Robolectric provides for the
     * current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun assertShows(text: String) = assertTrue("$text not in ${Ui.texts()}", Ui.texts().any { it.contains(text) })

    @Test
    fun eachGlobalSettingIsStoredAndShownAgainAfterReopening() {
        val session = Session()
        grantAllFiles()
        session.open(emptyList())
        session.step("click:Settings")
        // The rate is read before the clicks so that the later assertNotEquals can show the click
        // changed it.
        val rate = GuestScreen.refreshRate(context)
        // Each setting is clicked once, and the assertions below give the value that one click
        // produces.
        for (setting in listOf("Own task per app", "Widescreen", "Resolution", "Refresh rate", "Language", "Log level")) {
            session.step("click:$setting")
        }
        assertFalse(LaunchMode.standalone(context))
        assertTrue(GuestScreen.widescreen(context))
        assertEquals(GuestScreen.Resolution.P720, GuestScreen.resolution(context))
        assertNotEquals(rate, GuestScreen.refreshRate(context))
        assertEquals("en", AppLocale.current(context))
        assertEquals(ZenvotiaLog.DEBUG, ZenvotiaLog.level())
        assertFalse(Ui.texts().any { it.contains("Update channel") })

        // A new Session shows only what was stored, so the "off" and "720" labels prove the values
        // persisted.
        val reopened = Session()
        reopened.open(emptyList())
        reopened.step("click:Settings")
        assertShows("Own task per app: off")
        assertShows("Resolution: 720")
        // Back from Settings returns to the library and does not finish the activity.
        reopened.step("back")
        assertShows("No apps yet")
        assertFalse(reopened.current.isFinishing)
    }

    @Test
    fun perAppSettingsFromTheTileMenu() {
        val session = Session()
        grantAllFiles()
        session.open(listOf(Uri.fromFile(File(javaClass.getResource("/guest.apk")!!.toURI()))))
        session.step("click:OK")
        session.step("longclick:Test Guest")
        assertShows("Resolution: global")
        // The current value is read first because the click toggles it, so the test expects its
        // negation.
        val shown = GuestServicesFramework.shown(context, PACKAGE)
        session.step("click:Resolution")
        session.step("click:Refresh rate")
        session.step("click:Google services shown")
        assertEquals(GuestScreen.Resolution.AUTO, GuestScreen.resolutionOverride(context, PACKAGE))
        assertEquals(GuestScreen.AUTO_RATE, GuestScreen.refreshOverride(context, PACKAGE))
        assertEquals(!shown, GuestServicesFramework.shown(context, PACKAGE))
        // The overrides apply per package, so an unrelated package name has none.
        assertNull(GuestScreen.resolutionOverride(context, "other.app"))
    }

    @Test
    fun updateRulesDecideWhatReplacesThisBuild() {
        // A 40-character hex id is found inside surrounding text, and text without one gives null.
        assertEquals("0123456789abcdef0123456789abcdef01234567", UpdateRules.buildId("built from 0123456789abcdef0123456789abcdef01234567 today"))
        assertNull(UpdateRules.buildId("no id"))
        // A 7-character prefix counts as the same build, while an empty id does not.
        assertTrue(UpdateRules.sameBuild("0123456", "0123456789abcdef0123456789abcdef01234567"))
        assertFalse(UpdateRules.sameBuild("", "0123456789abcdef0123456789abcdef01234567"))
        // The version code is the number in the file name, and a name without one gives null.
        assertEquals(9, UpdateRules.versionCode("zenvotia-9.apk"))
        assertNull(UpdateRules.versionCode("zenvotia.apk"))
        // Version 0.3.0 with code 9 replaces a build with code 8 and version 0.2.1, but with an
        // equal code of 8 it does not.
        assertTrue(UpdateRules.replaces("0.3.0", 9, 8, "0.2.1", true))
        assertFalse(UpdateRules.replaces("0.3.0", 8, 8, "0.2.1", true))
        assertTrue(UpdateRules.replaces("0.2.10", null, 8, "0.2.1", false))
        // The rc1 pre-release is refused when the last argument is true and accepted when it is
        // false.
        assertFalse(UpdateRules.replaces("0.3.0-rc1", 9, 8, "0.2.1", true))
        assertTrue(UpdateRules.replaces("0.3.0-rc1", 9, 8, "0.2.1", false))
    }

    private companion object {
        /**
         * This is the package name of the guest.apk test resource.
         */
        const val PACKAGE = "dev.zenvotia.testguest"
    }
}
