package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripPeriod

/**
 * Only DAY and WEEK return true; every other period leaves place names out.
 */
fun TripPeriod.includesPlaceNames(): Boolean =
    this == TripPeriod.DAY || this == TripPeriod.WEEK
