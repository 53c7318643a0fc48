package com.telnovel.tesla.app

/**
 * Lists three states the dashboard arrival host can take.
 */
enum class DashboardArrivalHost { HIDDEN, TRANSITIONING, READY }
