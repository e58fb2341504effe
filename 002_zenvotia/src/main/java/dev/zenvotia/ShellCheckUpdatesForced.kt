/*
 * Runs MainActivity.checkUpdates with its flag set to true, reporting through updateStatus and
 * updateOffer.
 */
package dev.zenvotia

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun shellCheckUpdatesForced(
    context: Context,
    updateStatus: MutableState<Updates.Status>,
    updateOffer: MutableState<Updates.Update?>,
) = MainActivity.checkUpdates(context, updateStatus, updateOffer, true)
