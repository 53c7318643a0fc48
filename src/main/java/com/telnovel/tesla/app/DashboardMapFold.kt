/*
 * Lists the three states a dashboard map fold can be in.
 */
package com.telnovel.tesla.app

internal enum class DashboardMapFold { DISABLED, READY, FOLDING }
