/*
 * Room entity for byte-array values in table kv_byte; the unique index on key allows at most one
 * row per key.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

@Entity(tableName = "kv_byte", indices = {@Index(value = "key", unique = true)})
public class KV_Byte extends KV_Base<byte[]> {
    public KV_Byte() {
    }

    @Ignore
    public KV_Byte(String key, byte[] value) {
        super(key, value);
    }
}
