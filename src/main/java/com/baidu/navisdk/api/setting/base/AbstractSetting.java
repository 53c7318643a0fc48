/*
 * Base for typed settings identified by a key. Subclasses store a value in applyValue. This class
 * then passes the same value to each listener in its list, and adds or removes itself in the
 * shared registry.
 */
package com.baidu.navisdk.api.setting.base;

import com.baidu.navisdk.api.setting.base.interfaces.Setting;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSetting<Key, T> implements Setting<Key, T> {

    private final Key key;
    private List<SettingListener<T>> listeners;

    public AbstractSetting(Key key) {
        this.key = key;
        this.listeners = new ArrayList<>();
    }

    @Override
    public Key getKey() {
        return key;
    }

    @Override
    public void register() {
        registry.register(this);
    }

    @Override
    public void setValue(T value, int behavior) {
        applyValue(value, behavior);
        for (SettingListener<T> listener : listeners) {
            listener.onValueChanged(value);
        }
    }

    @Override
    public void unregister() {
        registry.unregister(this);
    }

    protected abstract void applyValue(T value, int behavior);
}
