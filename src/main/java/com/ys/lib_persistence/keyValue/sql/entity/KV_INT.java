/*
 * Room entity for Integer values in table kv_int; the unique index on key permits only one row per
 * key.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

/**
 * INT
 */
@Entity(tableName = "kv_int", indices = {@Index(value = "key", unique = true)})
public class KV_INT extends KV_Base<Integer> {
    public KV_INT() {
    }

    @Ignore
    public KV_INT(String key, Integer value) {
        super(key, value);
    }
}
