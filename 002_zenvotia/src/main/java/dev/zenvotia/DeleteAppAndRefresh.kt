/*
 * Deletes one app from the activity's library, then returns to Home and reloads the app list.
 */
package dev.zenvotia

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAppAndRefresh(
    busy: MutableState<Boolean>,
    activity: MainActivity,
    app: ApkInfo,
    screen: MutableState<MainActivity.Screen>,
    apps: MutableState<List<ApkInfo>>,
) {
    busy.value = true
    // The delete runs on the IO dispatcher, and busy stays true until it returns.
    withContext(Dispatchers.IO) { activity.library.delete(app) }
    busy.value = false
    screen.value = MainActivity.Screen.Home
    MainActivity.refresh(activity, apps)
}
