package dev.zenvotia

import android.content.Context

/**
 * Detects the GL API used by [app].
 */
internal fun detectGlApi(ctx: Context, app: ApkInfo): GuestImage.Detection =
    GuestImage.detect(ctx, app)
