/*
 * Makes exactly the same call as shellCheckUpdatesForced: MainActivity.checkUpdates with the flag
 * set to true.
 */
package dev.zenvotia

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun shellCheckUpdatesForcedRetry(
    context: Context,
    updateStatus: MutableState<Updates.Status>,
    updateOffer: MutableState<Updates.Update?>,
) = MainActivity.checkUpdates(context, updateStatus, updateOffer, true)
