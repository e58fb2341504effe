/*
 * Answers ConnectivityManager queries for the guest, checking GuestNetwork.blocked first. While
 * blocked, every method reports no network: null or an empty array. Otherwise each call is
 * forwarded to the manager, and a null manager also yields null or an empty array.
 */
package dev.zenvotia

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo

/**
 * The guest's network-state questions.
 *
 * While [GuestNetwork] is blocked, the guest sees no network at all; otherwise the
 * manager's own answers are passed through.
 */
object GuestConnectivity {
    @JvmStatic
    fun getActiveNetworkInfo(manager: ConnectivityManager?): NetworkInfo? =
        if (GuestNetwork.blocked) null
        else manager?.activeNetworkInfo

    @JvmStatic
    fun getNetworkInfo(manager: ConnectivityManager?, networkType: Int): NetworkInfo? =
        if (GuestNetwork.blocked) null
        else manager?.getNetworkInfo(networkType)

    /**
     * A null network returns null without asking the manager.
     */
    @JvmStatic
    fun getNetworkInfo(manager: ConnectivityManager?, network: Network?): NetworkInfo? =
        if (GuestNetwork.blocked) null
        else if (network == null) null
        else manager?.getNetworkInfo(network)

    @JvmStatic
    fun getAllNetworkInfo(manager: ConnectivityManager?): Array<NetworkInfo> =
        if (GuestNetwork.blocked) emptyArray()
        else manager?.allNetworkInfo ?: emptyArray()

    @JvmStatic
    fun getActiveNetwork(manager: ConnectivityManager?): Network? =
        if (GuestNetwork.blocked) null
        else manager?.activeNetwork

    /**
     * Unlike the overload above, a null network is passed to the manager as is.
     */
    @JvmStatic
    fun getNetworkCapabilities(manager: ConnectivityManager?, network: Network?): NetworkCapabilities? =
        if (GuestNetwork.blocked) null
        else manager?.getNetworkCapabilities(network)
}
