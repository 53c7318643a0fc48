/*
 * A no-argument function object; each call invokes the view model's refreshHomeCards.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class RefreshHomeCardsHandler(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refreshHomeCards()
    }
}
