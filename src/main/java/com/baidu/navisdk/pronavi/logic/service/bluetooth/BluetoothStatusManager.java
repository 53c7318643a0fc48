/*
 * Decides whether navigation voice should go through a connected Bluetooth headset, and passes the
 * chosen speak mode to the native guidance engine. updateSpeakMode runs the checks in
 * isBluetoothAvailable and then calls either the Bluetooth wrapper or the default wrapper, both of
 * which end in applySpeakMode. applySpeakMode compares the request with the static lastSpeakMode
 * and skips repeats; on a change it records a statistics event and then calls the native setter.
 * resetSpeakMode forgets the remembered mode and forces default mode natively.
 */
package com.baidu.navisdk.pronavi.logic.service.bluetooth;

import android.content.Context;

import com.baidu.navisdk.bluetooth.BluetoothController;
import com.baidu.navisdk.comapi.setting.BNCommSettingManager;
import com.baidu.navisdk.jni.nativeif.JNIGuidanceControl;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.common.SystemUtil;
import com.baidu.navisdk.util.statistic.userop.UserOpStatistics;

/**
 * 蓝牙状态管理器
 */
public final class BluetoothStatusManager {

    private static final String TAG = "BlueToothStatus";

    private static final int SPEAK_MODE_DEFAULT = 0;

    private static final int SPEAK_MODE_CLI_BLUETOOTH = 1;

    /**
     * The only instance, since the constructor is private. The remembered mode is a static field,
     * so every caller shares it.
     */
    public static final BluetoothStatusManager INSTANCE = new BluetoothStatusManager();

    private BluetoothStatusManager() {
        // 私有化构造器，防止外部实例化
    }

    /**
     * 蓝牙耳机状态是否可用
     */
    public boolean isBluetoothAvailable(final Context context) {
        // 蓝牙是否初始化
        if (!BluetoothController.getInstance().isInitialized()) {
            if (LogUtil.COMMON.isOpen()) {
                LogUtil.COMMON.e(TAG, "blue not init");
            }
            return false;
        }
        // 系统蓝牙是否开启
        if (!SystemUtil.isBluetoothEnabled()) {
            if (LogUtil.COMMON.isOpen()) {
                LogUtil.COMMON.e(TAG, "blue not open");
            }
            return false;
        }
        // 蓝牙设备连接状态是否为已连接
        if (!BluetoothController.getInstance().isConnected()) {
            if (LogUtil.COMMON.isOpen()) {
                LogUtil.COMMON.e(TAG, "blue not connect");
            }
            return false;
        }
        // 获取导航App层蓝牙设置是否可用
        int mode = BNCommSettingManager.getInstance().getBluetoothChannelMode();
        // Only channel settings 0 and 1 count as Bluetooth-capable. Any other value returns false
        // even with a headset connected, so updateSpeakMode falls back to default mode.
        if (mode == 0 || mode == 1) {
            return true;
        }
        return false;

    }

    /**
     * 更新为 蓝牙耳机模式 或 原始模式
     */
    public void updateSpeakMode(final Context context) {
        // The start time is used only for the cost-time log below.
        long currentTimeMillis = System.currentTimeMillis();
        if (isBluetoothAvailable(context)) {
            useBluetoothSpeakMode();
        } else {
            useDefaultSpeakMode();
        }
        if (LogUtil.COMMON.isOpen()) {
            LogUtil.COMMON.e(TAG, "cost time: " + (System.currentTimeMillis() - currentTimeMillis));
        }

    }

    /**
     * 更新为 蓝牙耳机模式
     */
    public void useBluetoothSpeakMode() {
        applySpeakMode(SPEAK_MODE_CLI_BLUETOOTH);
    }

    /**
     * 更新为 原始模式
     */
    public void useDefaultSpeakMode() {
        applySpeakMode(SPEAK_MODE_DEFAULT);
    }

    /**
     * 对比当前模式，并决策是否切换
     */
    private void applySpeakMode(int mode) {
        // A request for the mode already applied returns early, with no statistics event and no
        // native call. Because -1 matches neither mode, the first request after load or reset
        // always goes through.
        if (lastSpeakMode == mode) {
            if (LogUtil.COMMON.isOpen()) {
                LogUtil.COMMON.e(TAG,
                        "mode not change : " + mode + " " + BNCommSettingManager.getInstance().getBluetoothChannelMode());
            }
            return;
        }
        lastSpeakMode = mode;
        // The statistics event is added before the native call, and only when the mode actually
        // changes.
        UserOpStatistics.getInstance().addUserOp("12.0.2.1948",
                toStatisticsCode(mode), null, null);
        JNIGuidanceControl.getInstance().setSpeakMode(mode);
    }

    /**
     * -1 means no mode has been applied since class load or the last resetSpeakMode.
     */
    private static int lastSpeakMode = -1;

    /**
     * 将蓝牙模式值转换为 统计模块用的 封装类型
     */
    private String toStatisticsCode(final int mode) {
        // Bluetooth mode 1 maps to "2". Every other value, including default 0, maps to "1".
        return mode == SPEAK_MODE_CLI_BLUETOOTH ? "2" : "1";
    }

    public void resetSpeakMode() {
        // The mode is cleared before the native call. A following useDefaultSpeakMode is then not
        // treated as a repeat, so it sends mode 0 again and logs its event.
        lastSpeakMode = -1;
        JNIGuidanceControl.getInstance().setSpeakMode(SPEAK_MODE_DEFAULT);
    }

    /**
     * 获取最后一次成功更新音频播放模式
     */
    public int getLastSpeakMode() {
        return lastSpeakMode;
    }
}
