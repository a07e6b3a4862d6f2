package com.ys.lib_persistence.keyValue.sql;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ys.lib_persistence.keyValue.sql.entity.KV_Byte;
import com.ys.lib_persistence.keyValue.sql.entity.KV_Float;
import com.ys.lib_persistence.keyValue.sql.entity.KV_INT;
import com.ys.lib_persistence.keyValue.sql.entity.KV_Long;
import com.ys.lib_persistence.keyValue.sql.entity.KV_String;

import java.util.List;

/**
 * One table a type; put replaces the row with the same key.
 */
@Dao
public interface KeyValueDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void put(KV_String kv);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void put(KV_INT kv);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void put(KV_Long kv);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void put(KV_Float kv);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void put(KV_Byte kv);

    @Query("SELECT * FROM kv_str WHERE `key` = :key")
    KV_String getString(String key);

    @Query("SELECT * FROM kv_int WHERE `key` = :key")
    KV_INT getInt(String key);

    @Query("SELECT * FROM kv_long WHERE `key` = :key")
    KV_Long getLong(String key);

    @Query("SELECT * FROM kv_float WHERE `key` = :key")
    KV_Float getFloat(String key);

    @Query("SELECT * FROM kv_byte WHERE `key` = :key")
    KV_Byte getBytes(String key);

    @Query("SELECT * FROM kv_str")
    List<KV_String> getAllStrings();

    @Query("SELECT * FROM kv_int")
    List<KV_INT> getAllInts();

    @Query("SELECT * FROM kv_long")
    List<KV_Long> getAllLongs();

    @Query("SELECT * FROM kv_float")
    List<KV_Float> getAllFloats();

    @Query("SELECT * FROM kv_byte")
    List<KV_Byte> getAllBytes();
}
