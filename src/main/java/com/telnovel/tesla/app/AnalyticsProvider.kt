/*
 * A single-method sink that receives an event name and its attribute map.
 */
package com.telnovel.tesla.app

fun interface AnalyticsProvider {
    fun trackEvent(event: String, attributes: Map<String, String>)
}
