// Stand-in for the Baidu navigation SDK's setting interface and its registry.
package com.baidu.navisdk.api.setting.base.interfaces;

import java.util.ArrayList;
import java.util.List;

public interface Setting<Key, T> {
    Registry registry = new Registry();

    Key getKey();

    void register();

    void setValue(T value, int behavior);

    void unregister();

    interface SettingListener<T> {
        void onValueChanged(T value);
    }

    final class Registry {
        public final List<Setting<?, ?>> settings = new ArrayList<>();

        public synchronized void register(Setting<?, ?> setting) {
            if (!settings.contains(setting)) settings.add(setting);
        }

        public synchronized void unregister(Setting<?, ?> setting) {
            settings.remove(setting);
        }
    }
}
