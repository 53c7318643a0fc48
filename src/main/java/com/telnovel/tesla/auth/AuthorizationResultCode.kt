/*
 * Three outcome codes for a result, persisted by constant name.
 */
package com.telnovel.tesla.auth

enum class AuthorizationResultCode { AUTHORIZED, CANCELLED, FAILED }
