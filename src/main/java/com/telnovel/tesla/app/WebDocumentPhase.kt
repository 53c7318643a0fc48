/*
 * Names four states a web document can be in while it is shown.
 */
package com.telnovel.tesla.app

internal enum class WebDocumentPhase { LOADING, READY, ERROR, INVALID }
