// Stand-in for the Baidu navigation SDK's (obfuscated) interval-speed listener.
package com.baidu.navisdk.api.routeguide.intervalSpeed.interfaces

fun interface a { fun a(data: com.baidu.navisdk.api.routeguide.intervalSpeed.data.a) }
