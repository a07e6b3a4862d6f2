/*
 * Robolectric tests of SignUtils and JsonSorter. The signing test computes its own expected
 * digest, an uppercase 32-digit hex MD5 over the sorted, trimmed, non-blank fields with the key
 * appended. It then checks buildSign against that digest and checks verifySign on an intact map,
 * an altered map and an unsigned map. The sorting test checks that sortJson orders keys
 * recursively, even in objects held inside arrays, while array order and plain values stay as they
 * were.
 */
package app.machine.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUtilsTest {

    @Test
    public void signsSortedNonEmptyFieldsWithTheKeyAndRefusesAChangedField() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("nonce", " n1 ");
        fields.put("code", 200);
        fields.put("empty", " ");
        fields.put("machineId", "A123");
        // The expected input spells out the rule buildSign must follow: keys in ascending order
        // (code, machineId, nonce), " n1 " trimmed to n1, the blank "empty" field left out, then
        // "&key=" and the key. Signum 1 keeps the digest positive, and %032X pads it to 32 digits
        // so a leading zero byte is not lost.
        String expected = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("code=200&machineId=A123&nonce=n1&key=YOUR_SIGN_KEY".getBytes(StandardCharsets.UTF_8))));

        // The signature goes into the same map it was computed from, so the true result that
        // follows shows verification leaves the "sign" entry out of its recomputation.
        fields.put("sign", SignUtils.buildSign(fields, "YOUR_SIGN_KEY"));

        assertEquals(expected, fields.get("sign"));
        assertTrue(SignUtils.verifySign(fields, "YOUR_SIGN_KEY"));
        fields.put("machineId", "A124");
        assertFalse(SignUtils.verifySign(fields, "YOUR_SIGN_KEY"));
        fields.remove("sign");
        // A map with no "sign" entry must give false, not throw.
        assertFalse(SignUtils.verifySign(fields, "YOUR_SIGN_KEY"));
    }

    @Test
    public void sortsObjectsInArraysAndKeepsPlainValues() {
        JSONObject json = JSON.parseObject("{\"b\":[\"x\",2],\"a\":[{\"d\":1,\"c\":2}]}");

        // "a" moves before "b", the object in "a" becomes c then d, and ["x",2] keeps its order.
        assertEquals("{\"a\":[{\"c\":2,\"d\":1}],\"b\":[\"x\",2]}", JsonSorter.sortJson(json).toJSONString());
    }
}
