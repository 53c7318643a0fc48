/*
 * Lists the five overall states a toll aggregate can report.
 */
package com.telnovel.tesla.model

enum class TollAggregateStatus {
    COMPLETE,
    PARTIAL,
    PENDING,
    UNAVAILABLE,
    EMPTY
}
