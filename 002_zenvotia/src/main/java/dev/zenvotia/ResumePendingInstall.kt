/*
 * Passes every state it gets to MainActivity.resumeInstall unchanged. That call does all the work,
 * and its result is returned as is.
 */
package dev.zenvotia

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun resumePendingInstall(
    pendingInstall: MutableState<Updates.Update?>,
    updateDownload: MutableState<Int?>,
    activity: MainActivity,
    context: Context,
    notice: MutableState<MainActivity.Notice?>,
    updateOffer: MutableState<Updates.Update?>,
) = MainActivity.resumeInstall(pendingInstall, updateDownload, activity, context, notice, updateOffer)
