/*
 * Returns the authorization flag unchanged; as a suspend function it needs a coroutine caller.
 */
package com.telnovel.tesla.app

private suspend fun homeControlAuthorizationValue(allowed: Boolean): Boolean = allowed
