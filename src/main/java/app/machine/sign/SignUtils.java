/*
 * Builds and checks a parameter signature. buildSign sorts the keys, joins each usable pair as
 * key=value&, appends key= and signKey, and hashes the result with HashUtils.hash. verifySign
 * recomputes the signature from the same map and compares it with the map's own sign entry. Both
 * sides must use the same signKey and the same value rules.
 */
package app.machine.sign;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class SignUtils {
    public static String buildSign(Map<String, Object> paramsMap, String signKey) {
        try {
            Set<String> set = paramsMap.keySet();
            String[] keySet = set.toArray(new String[set.size()]);
            // Sorting makes the signed string independent of the map's iteration order.
            Arrays.sort(keySet);
            StringBuilder stringBuilder = new StringBuilder();
            for (String key : keySet) {
                // The sign entry is left out so the signature never covers itself. This lets
                // verifySign pass the map with sign still in it.
                if (!key.equals("sign")) {
                    Object value = paramsMap.get(key);
                    if (value != null) {
                        if (value instanceof String) {
                            // String values are trimmed, and empty or blank strings are dropped
                            // along with nulls. Example: {b:" x ", a:2, c:"", sign:"s"} with
                            // signKey K gives "a=2&b=x&key=K" before hashing.
                            if (!TextUtils.isEmpty(((String) value).trim())) {
                                stringBuilder.append(key).append("=").append(((String) value).trim()).append(
                                        "&");
                            }
                        } else {
                            // Values that are not strings are written through their toString, for
                            // example numbers or nested maps.
                            stringBuilder.append(key).append("=").append(value).append("&");
                        }
                    }
                }
            }

            System.out.println("sb = " + stringBuilder);
            stringBuilder.append("key=").append(signKey);
            return HashUtils.hash(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception gives an empty string instead of a hash.
            return "";
        }
    }

    public static boolean verifySign(Map<String, Object> paramsMap, String signKey) {
        if (!paramsMap.containsKey("sign")) {
            return false;
        }
        // The sign entry must hold a String, because the cast throws for any other type.
        String sign = (String) paramsMap.get("sign");
        String currSign = buildSign(paramsMap, signKey);
        // buildSign never returns null, so equals is safe to call here, and a null sign simply
        // gives false.
        return currSign.equals(sign);
    }
}
