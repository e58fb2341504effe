package dev.zenvotia

/**
 * Play Services availability answers for guests: no error code is reported
 * as user-recoverable.
 */
object GuestPlayServices {
    @JvmStatic
    @JvmName("isUserRecoverableError")
    fun isUserRecoverableError(errorCode: Int): Boolean = false

    @JvmStatic
    @JvmName("isUserRecoverableError")
    fun isUserRecoverableError(
        @Suppress("UNUSED_PARAMETER") availability: Any?,
        errorCode: Int,
    ): Boolean =
        false
}
