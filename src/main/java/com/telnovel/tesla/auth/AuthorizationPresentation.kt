/*
 * The two presentation modes a request carries, persisted by constant name.
 */
package com.telnovel.tesla.auth

enum class AuthorizationPresentation {
    MODAL,
    PROFILE_PUSH,
}
