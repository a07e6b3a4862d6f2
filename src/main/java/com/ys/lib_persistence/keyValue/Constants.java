/*
 * Fixed names for the key-value store: a provider authority, a store id, and type suffixes.
 */
package com.ys.lib_persistence.keyValue;

public final class Constants {
    private Constants() {
    }

    public static final String AUTHORITY = "com.tcn.vending.sql";
    public static final String MMKV_ID = "YS_KEY_VALUE";

    /**
     * Per their comments, these mark string, int, float, long, boolean and byte-array values.
     */
    public static final String KV_SUFFIX_S = "@s";//字符串
    public static final String KV_SUFFIX_I = "@i";//Int
    public static final String KV_SUFFIX_F = "@f";//Float
    public static final String KV_SUFFIX_L = "@l";//Long
    public static final String KV_SUFFIX_B = "@b";//Boolean
    public static final String KV_SUFFIX_BT = "@bt";//字节数组
}
