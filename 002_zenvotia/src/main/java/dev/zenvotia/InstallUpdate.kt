package dev.zenvotia

import android.content.Context

import androidx.compose.runtime.MutableState

/** Deliver the offered update */
internal suspend fun installUpdate(
    update: Updates.Update,
    activity: MainActivity,
    context: Context,
    updateDownload: MutableState<Int?>,
    notice: MutableState<MainActivity.Notice?>,
    pendingInstall:
        MutableState<Updates.Update?>,
    updateOffer: MutableState<Updates.Update?>,
) =
    deliverUpdate(
        activity,
        context,
        updateDownload,
        notice,
        pendingInstall,
        updateOffer,
        update,
    )
