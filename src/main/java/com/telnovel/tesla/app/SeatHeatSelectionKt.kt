/*
 * Display titles for seat-heat seats and levels; the index of each level title is the level value
 * sent in the command.
 */
@file:JvmName("SeatHeatSelectionKt")

package com.telnovel.tesla.app

val SeatHeatSeatTitles: Map<String, String> = linkedMapOf(
    "front_left" to "主驾",
    "front_right" to "副驾",
    "second_row_left" to "二排左",
    "second_row_center" to "二排中",
    "second_row_right" to "二排右",
    "third_row_left" to "三排左",
    "third_row_right" to "三排右"
)
val SeatHeatLevelTitles: List<String> = listOf("关闭", "低", "中", "高")
