/*
 * Holds two instants, from and before, that bound a span of diagnostic log time.
 */
package com.telnovel.tesla.app

import java.time.Instant

internal data class DiagnosticLogWindow(
    val from: Instant,
    val before: Instant,
)
