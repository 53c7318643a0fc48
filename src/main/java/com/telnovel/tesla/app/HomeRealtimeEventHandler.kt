/*
 * Returns handleHomeRealtimeEvent as a function reference bound to this view model.
 */
package com.telnovel.tesla.app

internal fun MainViewModel.homeRealtimeEventHandler() = this::handleHomeRealtimeEvent
