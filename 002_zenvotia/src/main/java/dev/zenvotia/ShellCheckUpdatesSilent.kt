/*
 * Runs MainActivity.checkUpdates with the flag set to false, unlike the two variants passing true.
 */
package dev.zenvotia

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun shellCheckUpdatesSilent(
    context: Context,
    updateStatus: MutableState<Updates.Status>,
    updateOffer: MutableState<Updates.Update?>,
) = MainActivity.checkUpdates(context, updateStatus, updateOffer, false)
