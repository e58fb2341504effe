/*
 * Binds one app to a launch callback, giving a no-argument tile action.
 */
package dev.zenvotia

/**
 * Tile callback: launch app.
 */
internal class HomeScreenLaunchAction(
    private val onLaunch: (ApkInfo) -> Unit,
    private val app: ApkInfo,
) : () -> Unit {
    override fun invoke() {
        onLaunch(app)
    }
}
