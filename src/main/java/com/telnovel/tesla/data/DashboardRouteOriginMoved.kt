/*
 * IllegalStateException subtype with the fixed message route_origin_moved, so callers can catch it
 * by type.
 */
package com.telnovel.tesla.data

class DashboardRouteOriginMoved : IllegalStateException("route_origin_moved")
