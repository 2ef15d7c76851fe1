/*
 * Hashes a string with MD5 over its default-charset bytes and returns the 16-byte digest as Base64
 * text, which may end with a newline.
 */
package quasanix.security.core;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * MD5加密通用方法
     *
     * @param password 待加密字符串
     */
    public static String encryptStr(String password) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] result = digest.digest(password.getBytes());
        return Base64.encodeToString(result, Base64.DEFAULT);
    }
}
