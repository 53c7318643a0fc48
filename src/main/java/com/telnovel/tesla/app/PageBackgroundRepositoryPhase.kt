/*
 * Load phases that a page background repository can report.
 */
package com.telnovel.tesla.app

enum class PageBackgroundRepositoryPhase { IDLE, LOADING, READY, ERROR }
