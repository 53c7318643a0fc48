/*
 * Names which full-screen root transition, if any, is currently drawing.
 */
package com.telnovel.tesla.app

internal enum class BrandRootTransition {
  NONE,
  TESLA_CIRCLE,
  MODAL_DISMISS,
  FIRST_HOME_COVER,
}
