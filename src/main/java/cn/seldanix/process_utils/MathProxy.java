package cn.seldanix.process_utils;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 sums of files.
 */
public class MathProxy {
    private static final String TAG = "MathProxy";

    /** The MD5 of the file as lower-case hex, or null when it can't be read. */
    public static String getFileMd5(String path) {
        if (path == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
            } finally {
                is.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff keeps bytes above 127 from printing as negative, and %02x pads, so 0x0a
                // gives "0a"; the 16-byte sum always gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException e) {
            Log.e(TAG, "getFileMd5(): can't read " + path);
            return null;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getFileMd5(): can't read " + path);
            return null;
        }
    }

    /** Whether the file's MD5 is md5, compared without regard to case. */
    public static boolean checkMd5sum(String path, String md5) {
        String file_md5 = getFileMd5(path);
        // The expected sum is trimmed, and case is ignored so upper-case sums match. A file that
        // can't be read, or a null md5, never matches.
        return file_md5 != null && md5 != null && file_md5.equalsIgnoreCase(md5.trim());
    }
}
