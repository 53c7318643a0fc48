// Stand-in for the Baidu navigation SDK's voice mode constants.
package com.baidu.navisdk.api.setting.voicemode.constant

class VoiceModeConstants {
    companion object {
        fun simpleModeId() = 1
    }
}
