/*
 * Lists the outcomes of releasing a swipe on a favorite entry.
 */
package com.telnovel.tesla.app

enum class FavoriteSwipeRelease { CLOSE, REVEAL_DELETE, REQUEST_DELETE }
