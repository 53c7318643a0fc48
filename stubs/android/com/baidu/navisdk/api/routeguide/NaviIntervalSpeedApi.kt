// Stand-in for the Baidu navigation SDK's (obfuscated) interval-speed service lookup: a service that keeps its listeners; no speed zone is ever entered.
package com.baidu.navisdk.api.routeguide

import com.baidu.navisdk.api.routeguide.intervalSpeed.interfaces.a as Listener

interface b {
    fun b(listener: Listener)
    fun a(listener: Listener)
}

object a {
    class Services { fun c(): Any = IntervalSpeed }
    @JvmField val c = Services()

    object IntervalSpeed : b {
        val listeners = LinkedHashSet<Listener>()
        override fun b(listener: Listener) { listeners.add(listener) }
        override fun a(listener: Listener) { listeners.remove(listener) }
    }
}
