/*
 * Load states of the page background catalog: loading, ready, empty, or error.
 */
package com.telnovel.tesla.app

enum class PageBackgroundCatalogPhase { LOADING, READY, EMPTY, ERROR }
