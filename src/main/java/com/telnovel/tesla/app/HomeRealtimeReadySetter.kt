/*
 * Returns setHomeRealtimeReady as a function reference bound to this view model.
 */
package com.telnovel.tesla.app

internal fun MainViewModel.homeRealtimeReadySetter() = this::setHomeRealtimeReady
