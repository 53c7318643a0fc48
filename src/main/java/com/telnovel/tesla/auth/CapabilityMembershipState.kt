/*
 * Five membership states held in TeslaCapabilityContext.membershipState.
 */
package com.telnovel.tesla.auth

enum class CapabilityMembershipState { UNKNOWN, TRIAL, ACTIVE, EXPIRED, REQUIRED }
