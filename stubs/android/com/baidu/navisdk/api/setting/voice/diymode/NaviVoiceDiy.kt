// Stand-in for the Baidu navigation SDK's voice DIY-mode setting.
package com.baidu.navisdk.api.setting.voice.diymode

interface VoiceDiyModeSetting<T> {
    fun getOptions(): List<T>
    class DiyModeOption(val id: Int, val enabled: Boolean)
}
