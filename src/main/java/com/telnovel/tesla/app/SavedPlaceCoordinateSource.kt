/*
 * Returns a bound reference, so each call reads the editor coordinate afresh.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate

internal fun AddressSearchPhoneBias.savedPlaceCoordinateSource(): () -> MapCoordinate? = this::editorCoordinate
