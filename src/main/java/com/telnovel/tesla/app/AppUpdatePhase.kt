/*
 * Lists the stages the update UI moves through, from offer to install or error.
 */
package com.telnovel.tesla.app

enum class AppUpdatePhase { READY, DOWNLOADING, VERIFYING, INSTALL, PREPARING_INSTALL, ERROR }
