/*
 * Four calendar spans, declared shortest to longest, so ordinal order matches length.
 */
package com.telnovel.tesla.model

enum class ChargingPeriod {
    DAY,
    WEEK,
    MONTH,
    YEAR
}
