/*
 * Current membership purchase activity: idle, preparing a purchase, purchasing or restoring.
 */
package com.telnovel.tesla.app

internal enum class MembershipPurchaseOperation {
    IDLE,
    PREPARING_PURCHASE,
    PURCHASING,
    RESTORING
}
