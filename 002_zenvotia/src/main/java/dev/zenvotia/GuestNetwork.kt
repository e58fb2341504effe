/*
 * The switch that shows the guest as offline.
 */
package dev.zenvotia

/** Whether the guest is shown as offline; GuestConnectivity reads it. */
object GuestNetwork {
    @Volatile
    @JvmStatic
    var blocked = false
}
