/*
 * The three membership plan kinds: month, year and lifetime.
 */
package com.telnovel.tesla.model

enum class MembershipPlan { MONTH, YEAR, LIFETIME }
