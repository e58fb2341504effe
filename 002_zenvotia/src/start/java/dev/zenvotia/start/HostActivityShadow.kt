/*
 * The host's part where Robolectric differs from a device: Robolectric keeps an activity's result
 * in its shadow alone, where a device keeps it in the activity (mResultCode, mResultData), which
 * is where a parent reads a child activity's result. This shadow keeps it in both.
 */
package dev.zenvotia.start

import android.app.Activity
import android.content.Intent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity

@Implements(Activity::class)
class HostActivityShadow : ShadowActivity() {
    @RealObject
    private lateinit var activity: Activity

    @Implementation
    override fun setResult(resultCode: Int) = setResult(resultCode, null)

    @Implementation
    override fun setResult(resultCode: Int, data: Intent?) {
        super.setResult(resultCode, data)
        Activity::class.java.getDeclaredField("mResultCode").apply { isAccessible = true }.setInt(activity, resultCode)
        Activity::class.java.getDeclaredField("mResultData").apply { isAccessible = true }.set(activity, data)
    }
}
