package com.telnovel.tesla.data

interface ThemeDataSubscription : AutoCloseable {
    /**
     * The coordinator's subscriptions make repeated close calls a no-op.
     */
    override fun close()
}
