package app.base.net.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ChecksumUtil {

    public enum ChecksumAlgorithm {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256");

        final String digestName;

        ChecksumAlgorithm(String digestName) {
            this.digestName = digestName;
        }
    }

    /**
     * True when the file's digest is the expected hex digest (either case); false when no digest is
     * expected or the file cannot be read.
     */
    public static boolean verify(ChecksumAlgorithm algorithm, String expectedHex, File file) {
        if (TextUtils.isEmpty(expectedHex) || file == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm.digestName);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(expectedHex.trim());
        } catch (Exception e) {
            Log.e("ChecksumUtil", "verify " + file + " e: " + e);
            return false;
        }
    }
}
