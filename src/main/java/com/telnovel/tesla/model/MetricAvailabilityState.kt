/*
 * Enumerates the four states that MetricAvailability's state field takes.
 */
package com.telnovel.tesla.model

enum class MetricAvailabilityState {
    COMPLETE,
    PARTIAL,
    UNAVAILABLE,
    EMPTY
}
