package dev.zenvotia

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/** Import the archive picked in the file picker */
internal suspend fun pickerImport(
    uri: Uri,
    context: Context,
    activity: MainActivity,
    notice: MutableState<MainActivity.Notice?>,
    busy: MutableState<Boolean>,
    screen: MutableState<MainActivity.Screen>,
    apps: MutableState<List<ApkInfo>>,
) = MainActivity.importArchive(
    context,
    activity,
    notice,
    busy,
    screen,
    apps,
    uri,
)
