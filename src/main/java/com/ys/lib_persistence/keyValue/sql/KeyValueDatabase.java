package com.ys.lib_persistence.keyValue.sql;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ys.lib_persistence.keyValue.sql.entity.KV_Byte;
import com.ys.lib_persistence.keyValue.sql.entity.KV_Float;
import com.ys.lib_persistence.keyValue.sql.entity.KV_INT;
import com.ys.lib_persistence.keyValue.sql.entity.KV_Long;
import com.ys.lib_persistence.keyValue.sql.entity.KV_String;

@Database(entities = {KV_String.class, KV_INT.class, KV_Long.class, KV_Float.class, KV_Byte.class}, version = 1, exportSchema = false)
public abstract class KeyValueDatabase extends RoomDatabase {
    static final String NAME = "key_value.db";
    private static volatile KeyValueDatabase instance;

    public static KeyValueDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (KeyValueDatabase.class) {
                if (instance == null) {
                    // The provider answers on its caller's thread, which may be the main one.
                    instance = Room.databaseBuilder(context.getApplicationContext(), KeyValueDatabase.class, NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract KeyValueDao getKeyValueDao();
}
