/*
 * The settings screens: the global settings opened from the shell's bar, and the per-app ones in a
 * tile's menu. Each setting shows its value; a tap moves it to the next choice and stores it.
 */
package dev.zenvotia

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LANGUAGES = listOf("", "en", "de", "es", "fr", "ja")

/** A setting shown with its value; a tap moves it to the next of its [choices]. */
@Composable
private fun <T> Choice(title: String, value: T, choices: List<T>, shown: (T) -> String, set: (T) -> Unit) {
    val version = remember { mutableIntStateOf(0) }
    version.intValue
    Text(
        "$title: ${shown(value)}", color = HoloText, fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().clickable {
            set(choices[(choices.indexOf(value) + 1) % choices.size])
            version.intValue++
        }.padding(12.dp),
    )
}

/** A refresh rate as shown: its Hz, or the word for auto. */
@Composable
private fun rateWords(): (Int) -> String {
    val auto = stringResource(R.string.setting_auto)
    return { hz -> if (hz == GuestScreen.AUTO_RATE) auto else "$hz Hz" }
}

/** On and off as shown. */
@Composable
private fun onOffWords(): (Boolean) -> String {
    val on = stringResource(R.string.setting_on)
    val off = stringResource(R.string.setting_off)
    return { if (it) on else off }
}

/** The global settings, opened by the SettingsIcon button. */
@Composable
fun SettingsScreen(activity: MainActivity) {
    val version = remember { mutableIntStateOf(0) }
    version.intValue
    val changed = { version.intValue++ }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        val onOff = listOf(true, false)
        val words = onOffWords()
        Choice(stringResource(R.string.setting_standalone), LaunchMode.standalone(activity), onOff, words) {
            LaunchMode.setStandalone(activity, it); changed()
        }
        Choice(stringResource(R.string.setting_widescreen), GuestScreen.widescreen(activity), onOff, words) {
            GuestScreen.setWidescreen(activity, it); changed()
        }
        Choice(stringResource(R.string.setting_resolution), GuestScreen.resolution(activity), GuestScreen.Resolution.entries, { it.stored }) {
            GuestScreen.setResolution(activity, null, it); changed()
        }
        val hz = GuestScreen.refreshRate(activity)
        Choice(stringResource(R.string.setting_refresh), hz, GuestScreen.refreshChoices(activity, hz), rateWords()) {
            GuestScreen.setRefreshRate(activity, null, it); changed()
        }
        Choice(stringResource(R.string.setting_language), AppLocale.current(activity), LANGUAGES, stringResource(R.string.setting_device).let { device -> { it.ifEmpty { device } } }) {
            AppLocale.set(activity, it); changed()
        }
        Choice(stringResource(R.string.setting_log), ZenvotiaLog.level(), ZenvotiaLog.LEVELS, ZenvotiaLog::nameOf) {
            ZenvotiaLog.setLevel(it); changed()
        }
        if (Updates.enabled) {
            Choice(stringResource(R.string.setting_channel), Updates.channel(activity), listOf(Updates.RELEASE, Updates.NIGHTLY), { it }) {
                Updates.setChannel(activity, it); changed()
            }
        }
    }
}

/** The per-app settings in a tile's menu. */
@Composable
fun AppSettings(context: Context, app: ApkInfo) {
    val pkg = app.packageName
    val version = remember { mutableIntStateOf(0) }
    version.intValue
    val changed = { version.intValue++ }
    val global = stringResource(R.string.setting_global)
    val rate = rateWords()
    val resolutions = listOf<GuestScreen.Resolution?>(null) + GuestScreen.Resolution.entries
    Choice(stringResource(R.string.setting_resolution), GuestScreen.resolutionOverride(context, pkg), resolutions, { it?.stored ?: global }) {
        GuestScreen.setResolution(context, pkg, it); changed()
    }
    val hz = GuestScreen.refreshOverride(context, pkg)
    Choice(stringResource(R.string.setting_refresh), hz, listOf(null) + GuestScreen.refreshChoices(context, hz ?: GuestScreen.AUTO_RATE), { it?.let(rate) ?: global }) {
        GuestScreen.setRefreshRate(context, pkg, it); changed()
    }
    Choice(stringResource(R.string.setting_services), GuestServicesFramework.shown(context, pkg), listOf(true, false), onOffWords()) {
        GuestServicesFramework.setShown(context, pkg, it); changed()
    }
}
