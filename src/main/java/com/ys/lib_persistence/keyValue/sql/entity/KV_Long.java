/*
 * Room entity for Long values in table kv_long; a unique index on key keeps at most one row per
 * key.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

/**
 * Long
 */
@Entity(tableName = "kv_long", indices = {@Index(value = "key", unique = true)})
public class KV_Long extends KV_Base<Long> {
    public KV_Long() {
    }

    @Ignore
    public KV_Long(String key, Long value) {
        super(key, value);
    }
}
