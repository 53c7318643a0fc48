/*
 * Declares access to four voice settings (on/off toggle, DIY mode, volume, music handling), each
 * typed by its value and keyed by VoiceSettingKey. It also defines the music reactions and the
 * voice modes.
 */
package com.baidu.navisdk.api.setting.voice;

import com.baidu.navisdk.api.setting.base.interfaces.Setting;
import com.baidu.navisdk.api.setting.voice.diymode.VoiceDiyModeSetting;
import com.baidu.navisdk.api.setting.voice.diymode.VoiceDiyModeSetting.DiyModeOption;
import com.baidu.navisdk.api.setting.voicemode.constant.VoiceModeConstants;

public interface VoiceSettings {
    Setting<VoiceSettingKey, Boolean> getToggleSetting();

    VoiceDiyModeSetting<DiyModeOption> getDiyModeSetting();

    Setting<VoiceSettingKey, Integer> getVolumeSetting();

    Setting<VoiceSettingKey, VoiceMusicAction> getMusicControlSetting();

    enum VoiceSettingKey {
        VOICE_MODE,
        VOICE_DIY_MODE,
        VOICE_PACK,
        VOLUME,
        MUSIC_CONTROL,
        CALL_CONTROL,
        WAKE_UP_CONTROL,
        AI_VOICE_ASSISTANT
    }

    enum VoiceMusicAction {
        TURN_DOWN_MUSIC,
        PAUSE_MUSIC,
        PLAY_TOGETHER_WITH_MUSIC,
    }

    /**
     * Each mode carries an int id returned by getValue. The ids are not in declaration order, so
     * compare by getValue rather than by ordinal.
     */
    enum VoiceMode {
        STANDARD(0),
        /**
         * Unlike the other modes, SIMPLE's id is not a literal; it is fetched from
         * VoiceModeConstants when the enum is first initialized.
         */
        SIMPLE(VoiceModeConstants.Companion.simpleModeId()),
        BEEP(3),
        MUTE(2),
        CUSTOM(6),
        DETAIL(7);

        private int value;

        VoiceMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
