/*
 * Maps HUD turn-icon asset names, given as plain strings, to compiled drawable resource ids, so
 * that a maneuver icon name can become something the UI can draw. The lookup is a single when over
 * string literals. It needs no Context, reflection or name-based resource search. Every supported
 * name is checked at compile time against the generated R class. A name with no branch yields null
 * rather than an error, and the caller decides what to show instead.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.R

/**
 * Matching is exact and case-sensitive, and each key is spelled the same as the drawable it
 * returns. A new icon therefore needs both the drawable file and a new branch here. If a drawable
 * is renamed, this function stops compiling until its branch is updated. A null assetName, an
 * empty string, a name in a different case or any unlisted name falls through to else and returns
 * null. Branch order has no effect on the result, because no two keys are the same.
 */
internal fun navigationHudAssetResource(assetName: String?): Int? = when (assetName) {
    "hud_turn_along" -> R.drawable.hud_turn_along
    "hud_turn_back" -> R.drawable.hud_turn_back
    "hud_turn_back_2branch_left" -> R.drawable.hud_turn_back_2branch_left
    "hud_turn_back_2branch_right" -> R.drawable.hud_turn_back_2branch_right
    "hud_turn_back_3branch_left" -> R.drawable.hud_turn_back_3branch_left
    "hud_turn_back_3branch_middle" -> R.drawable.hud_turn_back_3branch_middle
    "hud_turn_back_3branch_right" -> R.drawable.hud_turn_back_3branch_right
    "hud_turn_back_right" -> R.drawable.hud_turn_back_right
    "hud_turn_branch_center" -> R.drawable.hud_turn_branch_center
    "hud_turn_branch_left" -> R.drawable.hud_turn_branch_left
    "hud_turn_branch_left_straight" -> R.drawable.hud_turn_branch_left_straight
    "hud_turn_branch_right" -> R.drawable.hud_turn_branch_right
    "hud_turn_branch_right_straight" -> R.drawable.hud_turn_branch_right_straight
    "hud_turn_dest" -> R.drawable.hud_turn_dest
    "hud_turn_front" -> R.drawable.hud_turn_front
    "hud_turn_front_2branch_left" -> R.drawable.hud_turn_front_2branch_left
    "hud_turn_front_2branch_right" -> R.drawable.hud_turn_front_2branch_right
    "hud_turn_front_3branch_left" -> R.drawable.hud_turn_front_3branch_left
    "hud_turn_front_3branch_middle" -> R.drawable.hud_turn_front_3branch_middle
    "hud_turn_front_3branch_right" -> R.drawable.hud_turn_front_3branch_right
    "hud_turn_inferry" -> R.drawable.hud_turn_inferry
    "hud_turn_lb_2branch_left" -> R.drawable.hud_turn_lb_2branch_left
    "hud_turn_lb_2branch_right" -> R.drawable.hud_turn_lb_2branch_right
    "hud_turn_lb_3branch_left" -> R.drawable.hud_turn_lb_3branch_left
    "hud_turn_lb_3branch_middle" -> R.drawable.hud_turn_lb_3branch_middle
    "hud_turn_lb_3branch_right" -> R.drawable.hud_turn_lb_3branch_right
    "hud_turn_lb_not_back" -> R.drawable.hud_turn_lb_not_back
    "hud_turn_left" -> R.drawable.hud_turn_left
    "hud_turn_left_2branch_left" -> R.drawable.hud_turn_left_2branch_left
    "hud_turn_left_2branch_right" -> R.drawable.hud_turn_left_2branch_right
    "hud_turn_left_3branch_left" -> R.drawable.hud_turn_left_3branch_left
    "hud_turn_left_3branch_middle" -> R.drawable.hud_turn_left_3branch_middle
    "hud_turn_left_3branch_right" -> R.drawable.hud_turn_left_3branch_right
    "hud_turn_left_back" -> R.drawable.hud_turn_left_back
    "hud_turn_left_front" -> R.drawable.hud_turn_left_front
    "hud_turn_left_side" -> R.drawable.hud_turn_left_side
    "hud_turn_left_side_ic" -> R.drawable.hud_turn_left_side_ic
    "hud_turn_left_side_main" -> R.drawable.hud_turn_left_side_main
    "hud_turn_left_straight" -> R.drawable.hud_turn_left_straight
    "hud_turn_lf_2branch_left" -> R.drawable.hud_turn_lf_2branch_left
    "hud_turn_lf_2branch_right" -> R.drawable.hud_turn_lf_2branch_right
    "hud_turn_lf_3branch_left" -> R.drawable.hud_turn_lf_3branch_left
    "hud_turn_lf_3branch_middle" -> R.drawable.hud_turn_lf_3branch_middle
    "hud_turn_lf_3branch_right" -> R.drawable.hud_turn_lf_3branch_right
    "hud_turn_lf_not_left" -> R.drawable.hud_turn_lf_not_left
    "hud_turn_near_right_front" -> R.drawable.hud_turn_near_right_front
    "hud_turn_outferry" -> R.drawable.hud_turn_outferry
    "hud_turn_rb_2branch_left" -> R.drawable.hud_turn_rb_2branch_left
    "hud_turn_rb_2branch_right" -> R.drawable.hud_turn_rb_2branch_right
    "hud_turn_rb_3branch_left" -> R.drawable.hud_turn_rb_3branch_left
    "hud_turn_rb_3branch_middle" -> R.drawable.hud_turn_rb_3branch_middle
    "hud_turn_rb_3branch_right" -> R.drawable.hud_turn_rb_3branch_right
    "hud_turn_rb_not_back" -> R.drawable.hud_turn_rb_not_back
    "hud_turn_ring" -> R.drawable.hud_turn_ring
    "hud_turn_ring_back" -> R.drawable.hud_turn_ring_back
    "hud_turn_ring_front" -> R.drawable.hud_turn_ring_front
    "hud_turn_ring_left" -> R.drawable.hud_turn_ring_left
    "hud_turn_ring_leftback" -> R.drawable.hud_turn_ring_leftback
    "hud_turn_ring_leftfront" -> R.drawable.hud_turn_ring_leftfront
    "hud_turn_ring_out" -> R.drawable.hud_turn_ring_out
    "hud_turn_ring_right" -> R.drawable.hud_turn_ring_right
    "hud_turn_ring_rightback" -> R.drawable.hud_turn_ring_rightback
    "hud_turn_ring_rightfront" -> R.drawable.hud_turn_ring_rightfront
    "hud_turn_right" -> R.drawable.hud_turn_right
    "hud_turn_right_2branch_left" -> R.drawable.hud_turn_right_2branch_left
    "hud_turn_right_2branch_right" -> R.drawable.hud_turn_right_2branch_right
    "hud_turn_right_3branch_left" -> R.drawable.hud_turn_right_3branch_left
    "hud_turn_right_3branch_middle" -> R.drawable.hud_turn_right_3branch_middle
    "hud_turn_right_3branch_right" -> R.drawable.hud_turn_right_3branch_right
    "hud_turn_right_back" -> R.drawable.hud_turn_right_back
    "hud_turn_right_front" -> R.drawable.hud_turn_right_front
    "hud_turn_right_side" -> R.drawable.hud_turn_right_side
    "hud_turn_right_side_ic" -> R.drawable.hud_turn_right_side_ic
    "hud_turn_right_side_main" -> R.drawable.hud_turn_right_side_main
    "hud_turn_right_straight" -> R.drawable.hud_turn_right_straight
    "hud_turn_rf_2branch_left" -> R.drawable.hud_turn_rf_2branch_left
    "hud_turn_rf_2branch_right" -> R.drawable.hud_turn_rf_2branch_right
    "hud_turn_rf_3branch_left" -> R.drawable.hud_turn_rf_3branch_left
    "hud_turn_rf_3branch_middle" -> R.drawable.hud_turn_rf_3branch_middle
    "hud_turn_rf_3branch_right" -> R.drawable.hud_turn_rf_3branch_right
    "hud_turn_rf_not_right" -> R.drawable.hud_turn_rf_not_right
    "hud_turn_tollgate" -> R.drawable.hud_turn_tollgate
    "hud_turn_via_1" -> R.drawable.hud_turn_via_1
    "hud_turn_via_2" -> R.drawable.hud_turn_via_2
    "hud_turn_via_3" -> R.drawable.hud_turn_via_3
    "hud_turn_via_4" -> R.drawable.hud_turn_via_4
    else -> null
}
