/*
 * Room entity for String values in table kv_str, with a unique index on key so each key has one
 * row.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

/**
 * String
 */
@Entity(tableName = "kv_str", indices = {@Index(value = "key", unique = true)})
public class KV_String extends KV_Base<String> {
    public KV_String() {
    }

    @Ignore
    public KV_String(String key, String value) {
        super(key, value);
    }
}
