/*
 * The two account actions a confirmation can request: logout or delete.
 */
package com.telnovel.tesla.app

internal enum class PhoneAccountAction { LOGOUT, DELETE }
