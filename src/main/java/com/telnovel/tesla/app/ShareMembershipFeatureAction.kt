/*
 * Sealed set of the five parameterless actions the share-membership feature can handle, so a
 * `when` over it can be exhaustive.
 */
package com.telnovel.tesla.app

internal sealed interface ShareMembershipFeatureAction {
    data object LoadWebContent : ShareMembershipFeatureAction
    data object RetryWebContent : ShareMembershipFeatureAction
    data object Back : ShareMembershipFeatureAction
    data object OpenWebExternally : ShareMembershipFeatureAction
    data object OpenUpdate : ShareMembershipFeatureAction
}
