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
        String MD5Str;
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] result = digest.digest(password.getBytes());
        MD5Str = android.util.Base64.encodeToString(result,0);

        return MD5Str;
    }
}
