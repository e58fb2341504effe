/*
 * Defines the stage names a launch reports, from PREPARE to READY.
 */
package dev.zenvotia

/** Progress stages of a launch. */
enum class LaunchStage {
    PREPARE,
    DEX,
    DEX_READ,
    DEX_REWRITE,
    DEX_WRITE,
    NATIVE,
    RESOURCES,
    SURFACE,
    ACTIVITY,
    READY
}
