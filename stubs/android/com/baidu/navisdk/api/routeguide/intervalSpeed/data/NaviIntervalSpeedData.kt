// Stand-in for the Baidu navigation SDK's (obfuscated) interval-speed data: state d (1 enter, 2 inside, 3 leave), limit b, average a, remaining metres c.
package com.baidu.navisdk.api.routeguide.intervalSpeed.data

class a(private val state: Int, private val limitKph: Int, private val averageKph: Int, private val remainingMeters: Int) {
    fun d() = state
    fun b() = limitKph
    fun a() = averageKph
    fun c() = remainingMeters
}
