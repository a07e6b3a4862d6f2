/*
 * Base row shape shared by the typed key-value tables: an auto-numbered id, a non-null key and a
 * value of type T.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * BaseKV
 */
@Entity
public class KV_Base<T> {
    @PrimaryKey(autoGenerate = true)
    public int id;

    @NonNull
    public String key;

    public T value;

    public KV_Base() {
    }

    @Ignore
    public KV_Base(String key, T value) {
        this.key = key;
        this.value = value;
    }
}
