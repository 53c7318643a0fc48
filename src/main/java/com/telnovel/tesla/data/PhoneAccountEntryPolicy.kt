package com.telnovel.tesla.data

object PhoneAccountEntryPolicy {
    // An explicit debug test opens the entry only in debug builds; otherwise it is always open.
    const val productionEntryEnabled = true

    /**
     * A debug test requested in a non-debug build returns false.
     */
    fun canOpen(isDebugBuild: Boolean, explicitDebugTest: Boolean): Boolean =
        if (explicitDebugTest) isDebugBuild else productionEntryEnabled
}
