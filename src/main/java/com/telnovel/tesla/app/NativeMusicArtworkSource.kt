/*
 * Names three sources for native music artwork: live, retained or default.
 */
package com.telnovel.tesla.app

internal enum class NativeMusicArtworkSource { LIVE, RETAINED, DEFAULT }
