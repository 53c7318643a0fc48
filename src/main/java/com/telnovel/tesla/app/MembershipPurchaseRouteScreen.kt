package com.telnovel.tesla.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.MembershipPlan

// Shared constants for the membership purchase screen: the legal annotation
// tag, the plan order and the corner shapes for plan cards and buttons.
val MembershipPurchasePlanOrder: List<MembershipPlan> = listOf(
    MembershipPlan.LIFETIME,
)

private val MembershipPurchasePlanShape = RoundedCornerShape(16.dp)
private val MembershipPurchaseButtonShape = RoundedCornerShape(12.dp)
/**
 * Annotation lookups must use this same tag; any other string finds no range in the legal text.
 */
private const val MembershipLegalAnnotationTag = "membership-legal"
