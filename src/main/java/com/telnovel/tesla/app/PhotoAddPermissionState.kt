/*
 * Steps of the photo-add permission request, from not requested to granted or denied.
 */
package com.telnovel.tesla.app

enum class PhotoAddPermissionState {
    NOT_REQUESTED,
    REQUESTING,
    GRANTED,
    DENIED
}
