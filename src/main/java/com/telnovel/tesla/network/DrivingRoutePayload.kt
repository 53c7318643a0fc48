/*
 * Wraps a list of driving route candidates in an items field.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.DrivingRouteCandidate

internal data class DrivingRoutePayload(val items: List<DrivingRouteCandidate>)
