/*
 * True unless the last route is this very login object; an empty list gives true.
 */
package com.telnovel.tesla.app

private fun lastRouteDiffersFromLogin(routes: List<AppRoute>, login: AppRoute.PhoneLogin): Boolean =
    routes.lastOrNull() !== login
