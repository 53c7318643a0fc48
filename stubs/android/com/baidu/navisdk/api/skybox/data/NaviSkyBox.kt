// Stand-in for the Baidu navigation SDK's sky box style.
package com.baidu.navisdk.api.skybox.data

enum class SkyBoxStyle(val value: Int) { DAY(0), DUSK(1), NIGHT(2) }
