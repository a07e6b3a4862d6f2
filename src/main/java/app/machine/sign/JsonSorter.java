/*
 * Rebuilds a fastjson object with its keys in ascending order at every nesting level, so the same
 * content always gives the same key order. The method recurses into nested objects and into
 * objects held directly in arrays. Arrays keep their element order. Example:
 * {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
 */
package app.machine.sign;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class JsonSorter {
    public static JSONObject sortJson(JSONObject jsonObject) {
        // A null input returns a new empty object instead of null, so callers always get an object
        // back.
        if (jsonObject == null) {
            return new JSONObject();
        }

        Set<String> keySet = jsonObject.keySet();
        // TreeMap orders String keys by their natural ordering, which is case-sensitive. An
        // uppercase key such as "B" therefore comes before a lowercase "a".
        SortedMap<String, Object> sortedMap = new TreeMap<>();
        for (String key : keySet) {
            Object value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                JSONArray arrayValue = jsonObject.getJSONArray(key);
                // The array keeps its element order. Only object elements are re-sorted, and an
                // array nested directly inside an array is added as it is, without descending into
                // it.
                JSONArray sortedArray = new JSONArray(new LinkedList());

                for (int i = 0; i < arrayValue.size(); i++) {
                    Object item = arrayValue.get(i);
                    sortedArray.add(item instanceof JSONObject ? sortJson((JSONObject) item) : item);
                }
                sortedMap.put(key, sortedArray);
            } else if (value instanceof JSONObject) {
                JSONObject objValue = jsonObject.getJSONObject(key);
                sortedMap.put(key, sortJson(objValue));
            } else {
                // Scalars and nulls are kept unchanged under their sorted key.
                sortedMap.put(key, value);
            }
        }
        return new JSONObject(sortedMap);
    }
}
