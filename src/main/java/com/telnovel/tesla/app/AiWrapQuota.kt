package com.telnovel.tesla.app

/** AI 散页的剩余可用次数与免费额度。 */
data class AiWrapQuota(val remaining: Int, val freeLimit: Int)
