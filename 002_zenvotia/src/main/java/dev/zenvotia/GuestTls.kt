/*
 * Sets the enabled TLS protocols on a socket. It first tries the whole requested list. If the
 * socket rejects that list, it retries with only the entries the socket reports as supported.
 * hasNullEntry guards that retry, so malformed input still raises the original error.
 */
package dev.zenvotia

import javax.net.ssl.SSLSocket

/**
 * TLS helpers for guest sockets.
 */
object GuestTls {
    /**
     * Applies [protocols] as the [SSLSocket]'s enabled-protocol set. When the full list is
     * rejected (for example if a requested protocol isn't supported by this engine), falls
     * back to the subset the socket *does* advertise, or leaves the defaults untouched if
     * none survive. A null, empty or null-containing list rethrows the original rejection.
     */
    @JvmStatic
    fun setEnabledProtocols(socket: SSLSocket, protocols: Array<String>?) {
        try {
            socket.enabledProtocols = protocols
            return
        } catch (rejectedAll: IllegalArgumentException) {
            // Rethrowing keeps the engine's own exception for input that filtering cannot repair.
            if (protocols.isNullOrEmpty() || hasNullEntry(protocols)) throw rejectedAll
            val supported = socket.supportedProtocols.toSet()
            // The order of the request is kept: asking for TLSv1.3, SSLv2, TLSv1.2 on a socket
            // supporting TLSv1.2 and TLSv1.3 enables TLSv1.3, TLSv1.2.
            val accepted = protocols.filter { it in supported }
            if (accepted.isEmpty()) {
                ZenvotiaLog.i("Zenvotia", "tls: no requested protocols supported; keeping defaults")
                return
            }
            ZenvotiaLog.i("Zenvotia", "tls: some requested protocols are unsupported; keeping ${accepted.joinToString()}")
            socket.enabledProtocols = accepted.toTypedArray()
        }
    }

    // Callers from Java may pass arrays holding nulls despite the declared type.
    private fun hasNullEntry(protocols: Array<String>): Boolean {
        for (protocol in protocols) {
            @Suppress("SENSELESS_COMPARISON")
            if (protocol == null) {
                return true
            }
        }
        return false
    }
}
