/*
 * Clears the activity's resume callback on disposal, so a departed screen stops receiving resumes.
 */
package dev.zenvotia

import androidx.compose.runtime.DisposableEffectResult

/** Detach the resume callback once the screen leaves */
internal class ClearOnResumed(
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.onResumed = null
    }
}
