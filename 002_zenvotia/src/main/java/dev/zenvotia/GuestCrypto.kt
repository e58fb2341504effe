/*
 * Gets a Signature for the named algorithm and provider, falling back to the default provider
 * lookup.
 */
package dev.zenvotia

import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import java.security.Signature

/**
 * The named algorithm is kept ; the default provider is used when the named provider
 * cannot be had in this host.
 */
object GuestCrypto {
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class)
    fun getInstance(algorithm: String, provider: String): Signature =
        try {
            Signature.getInstance(algorithm, provider)
        } catch (_: GeneralSecurityException) {
            // Any GeneralSecurityException from the first lookup triggers this retry; a failure
            // here propagates.
            Signature.getInstance(algorithm)
        }
}
