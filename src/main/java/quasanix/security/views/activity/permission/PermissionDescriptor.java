/*
 * Loads permission descriptions from a bundled text asset into a map keyed by the entry's first
 * line, through one lazily created shared instance. getPermissionDesc re-reads the asset on each
 * call and builds a new map, so nothing is cached between calls.
 */
package quasanix.security.views.activity.permission;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import quasanix.security.utils.StringUtils;

public class PermissionDescriptor {
    public String TAG = "PermissionDescriptor";
    private static PermissionDescriptor instance;

    public static PermissionDescriptor getInstance() {
        if (instance == null) {
            instance = new PermissionDescriptor();
        }
        return instance;
    }

    /**
     * Reads permissions.txt from the assets: each entry is a key line followed by two
     * description lines, which are joined with "&&".
     */
    public HashMap<String, String> getPermissionDesc(Context context) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream;
        HashMap<String,String> permissions = new HashMap<>();
        try {
            inputStream = assetManager.open("permissions.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder desc = new StringBuilder();
            String key = "";
            // permCount is the position within the current entry: 0 expects the key, 1 the first
            // description line and 2 the second. It resets to 0 once the entry is stored.
            int permCount = 0;
            String temp;
            while ((temp = bufferedReader.readLine()) != null) {
                // Blank lines and "##" separators are skipped without advancing permCount, so they
                // may appear anywhere. Example: the lines "K", "", "D1", "##", "D2" produce K ->
                // "D1&&D2".
                if (StringUtils.isEmpty(temp)) {
                    continue;
                } else if (temp.equals("##")) {
                    continue;
                } else if (permCount == 0) {
                    key = temp;
                } else if (permCount == 1) {
                    desc = new StringBuilder(temp);
                } else if (permCount == 2) {
                    desc.append("&&");
                    desc.append(temp);
                    // A repeated key replaces the earlier entry. An entry cut off by the end of
                    // the file before its second description line is never stored.
                    permissions.put(key, desc.toString());
                    permCount = 0;
                    continue;
                }
                ++permCount;
            }
            bufferedReader.close();
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return permissions;
    }




}
