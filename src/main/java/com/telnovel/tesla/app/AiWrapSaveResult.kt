/*
 * Pairs a filename with a recorded flag as one immutable value.
 */
package com.telnovel.tesla.app

data class AiWrapSaveResult(
  val filename: String,
  val recorded: Boolean,
)
