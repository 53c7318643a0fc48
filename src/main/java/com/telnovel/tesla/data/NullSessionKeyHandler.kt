/*
 * A session-key callback that ignores its key and always returns null.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey

private object NullSessionKeyHandler : (SessionKey) -> Nothing? {
    override fun invoke(key: SessionKey): Nothing? = null
}
