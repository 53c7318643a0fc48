/*
 * Checkpoints passed to the transition's onCheckpoint callback during dashboard entry.
 */
package com.telnovel.tesla.app

internal enum class HomeDashboardEntryCheckpoint {
    BEFORE_MOVEMENT,
    BEFORE_REVEAL,
}
