/*
 * Names the stages of an OBD session, from idle through reading or failure.
 */
package com.telnovel.tesla.data.obd

enum class ObdPhase {
    IDLE,
    SCANNING,
    CONNECTING,
    INITIALIZING,
    READING,
    FAILED
}
