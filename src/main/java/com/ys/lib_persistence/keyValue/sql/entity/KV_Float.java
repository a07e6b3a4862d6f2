/*
 * Room entity for Float values in table kv_float, where the unique key index keeps one row per
 * key.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

/**
 * Float
 */
@Entity(tableName = "kv_float", indices = {@Index(value = "key", unique = true)})
public class KV_Float extends KV_Base<Float> {
    public KV_Float() {
    }

    @Ignore
    public KV_Float(String key, Float value) {
        super(key, value);
    }
}
