/*
 * Holds one top-level, read-only set of navigation HUD asset names, each of which starts with
 * "turn_" and carries no file extension.
 */
package com.telnovel.tesla.model

/**
 * setOf yields a read-only Set that iterates in the listed order and keeps one copy of any
 * repeated string, so a duplicate entry changes nothing. Lookups with contains compare whole
 * strings exactly and case-sensitively: "turn_left" matches, while "Turn_left", "turn_left.png" or
 * "turn_left " do not. Because it is a top-level val, the set is built once, when its file class
 * is first loaded.
 */
val navigationHudAssetNames = setOf(
    "turn_along", "turn_back", "turn_back_2branch_left", "turn_back_2branch_right",
    "turn_back_3branch_left", "turn_back_3branch_middle", "turn_back_3branch_right",
    "turn_back_right", "turn_branch_center", "turn_branch_left",
    "turn_branch_left_straight", "turn_branch_right", "turn_branch_right_straight",
    "turn_dest", "turn_front", "turn_front_2branch_left", "turn_front_2branch_right",
    "turn_front_3branch_left", "turn_front_3branch_middle", "turn_front_3branch_right",
    "turn_inferry", "turn_lb_2branch_left", "turn_lb_2branch_right",
    "turn_lb_3branch_left", "turn_lb_3branch_middle", "turn_lb_3branch_right",
    "turn_lb_not_back", "turn_left", "turn_left_2branch_left",
    "turn_left_2branch_right", "turn_left_3branch_left", "turn_left_3branch_middle",
    "turn_left_3branch_right", "turn_left_back", "turn_left_front",
    "turn_left_side", "turn_left_side_ic", "turn_left_side_main",
    "turn_left_straight", "turn_lf_2branch_left", "turn_lf_2branch_right",
    "turn_lf_3branch_left", "turn_lf_3branch_middle", "turn_lf_3branch_right",
    "turn_lf_not_left", "turn_near_right_front", "turn_outferry",
    "turn_rb_2branch_left", "turn_rb_2branch_right", "turn_rb_3branch_left",
    "turn_rb_3branch_middle", "turn_rb_3branch_right", "turn_rb_not_back",
    "turn_rf_2branch_left", "turn_rf_2branch_right", "turn_rf_3branch_left",
    "turn_rf_3branch_middle", "turn_rf_3branch_right", "turn_rf_not_right",
    "turn_right", "turn_right_2branch_left", "turn_right_2branch_right",
    "turn_right_3branch_left", "turn_right_3branch_middle", "turn_right_3branch_right",
    "turn_right_back", "turn_right_front", "turn_right_side",
    "turn_right_side_ic", "turn_right_side_main", "turn_right_straight",
    "turn_ring", "turn_ring_back", "turn_ring_front", "turn_ring_left",
    "turn_ring_leftback", "turn_ring_leftfront", "turn_ring_out",
    "turn_ring_right", "turn_ring_rightback", "turn_ring_rightfront",
    "turn_tollgate", "turn_via_1", "turn_via_2", "turn_via_3", "turn_via_4"
)
