/*
 * Static fields that carry the zip password, name and file list between the stepper fragments and
 * ZipActivity2.
 */
package quasanix.security.views.activity.zip;

import java.util.ArrayList;

public class Global {

    public static String ZIP_PASS = "";
    public static String ZIP_NAME = "";
    public static ArrayList<FilesAdapter.FileItem> FILES;
}
