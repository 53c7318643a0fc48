package com.telnovel.tesla.app

// Default per-item value for lazy list items: always null
object DashboardDefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
