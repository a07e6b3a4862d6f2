package com.ys.lib_persistence.keyValue.bean;

/**
 * A stored setting that changed: its key without the type suffix, and its new value.
 */
public class ConfigBean {
    public String key;
    public Object value;

    public ConfigBean(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
