/*
 * Supplies the current library authorization, or null when there is none.
 */
package com.telnovel.tesla.data

internal interface AppleMusicLibraryAuthorizationProvider {
    fun currentAuthorization(): AppleMusicLibraryAuthorization?
}
