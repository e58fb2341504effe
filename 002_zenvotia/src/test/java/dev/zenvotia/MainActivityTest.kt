package dev.zenvotia

import dev.zenvotia.start.Session
import dev.zenvotia.start.Ui
import dev.zenvotia.start.grantAllFiles
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val guestApk = File(javaClass.getResource("/guest.apk")!!.toURI())

    private fun shows(text: String) = Ui.texts().any { it.contains(text) }

    @Test
    fun viewIntentImportsTheApkAndShowsItsTile() {
        grantAllFiles()
        val session = Session()
        session.open(listOf(android.net.Uri.fromFile(guestApk)))
        assertTrue(Ui.texts().toString(), shows("Added Test Guest"))
        session.step("click:OK")
        assertTrue(Ui.texts().toString(), shows("Test Guest"))
    }
}
