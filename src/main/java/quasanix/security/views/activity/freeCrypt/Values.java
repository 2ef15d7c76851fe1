/*
 * Holds the file name, path, suffix and password as static fields shared between the free-crypt
 * step screens.
 */
package quasanix.security.views.activity.freeCrypt;

/**
 * <p>
 *     自由定向加密的临时值
 * </p>
 */

public class Values {
    public static String FILE_NAME = "";
    public static String FILE_PATH = "";
    public static String SUFFIX = "";
    public static String PASS = "";
}
