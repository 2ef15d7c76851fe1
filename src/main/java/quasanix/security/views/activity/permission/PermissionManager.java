/*
 * Reads the installed packages with their requested permissions and turns each non-system app into
 * an AppInfo. Each AppInfo holds the subset of its permissions found in eleven fixed
 * dangerous-permission lists, and apps are then bucketed by those lists. build must run first,
 * because it fills the shared instance's PackageManager and package snapshot that
 * getAllApplicationInfos walks. The list returned there, sorted by dangerous-permission count, is
 * the input grouping expects, and grouping yields one list per category key. The snapshot is taken
 * at build time, so apps installed later appear only after another build.
 */
package quasanix.security.views.activity.permission;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PermissionManager {

    private PackageManager packageManager;

    /**
     * Snapshot of installed packages from the most recent build call; it is null until build runs.
     */
    private List<PackageInfo> packageInfos;

    private static PermissionManager instance;

    /**
     * Each array below is one category. grouping maps each array to one key and
     * isDangerousPermission checks every array, so a new category array has to be added in both
     * places.
     */
    private static String[] DANGEROUS_PERMISSIONS_CALENDAR = {
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR"
    };

    private static String[] DANGEROUS_PERMISSIONS_CAMERA = {
            "android.permission.CAMERA"
    };

    private static String[] DANGEROUS_PERMISSIONS_CONTACTS = {
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.GET_ACCOUNTS"};

    private static String[] DANGEROUS_PERMISSIONS_LOCATION = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};

    private static String[] DANGEROUS_PERMISSIONS_MICROPHONE = {
            "android.permission.RECORD_AUDIO"
    };

    private static String[] DANGEROUS_PERMISSIONS_PHONE_STATUS = {
            "android.permission.READ_PHONE_STATE"
    };

    private static String[] DANGEROUS_PERMISSIONS_CALL_PHONE = {
            "android.permission.CALL_PHONE",
            "android.permission.USE_SIP",
            "android.permission.PROCESS_OUTGOING_CALLS"
    };

    private static String[] DANGEROUS_PERMISSIONS_CALL_LOG = {
            "android.permission.WRITE_CALL_LOG",
            "android.permission.READ_CALL_LOG"
    };

    private static String[] DANGEROUS_PERMISSIONS_SENSORS = {
            "android.permission.BODY_SENSORS"
    };

    private static String[] DANGEROUS_PERMISSIONS_SMS = {
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.READ_SMS",
            "android.permission.RECEIVE_WAP_PUSH",
            "android.permission.RECEIVE_MMS"
    };

    private static String[] DANGEROUS_PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };



    /**
     * Reuses the single instance but refreshes its PackageManager and package list on every call.
     * GET_PERMISSIONS is what makes requestedPermissions available on each PackageInfo.
     */
    public static PermissionManager build(Context context) {

        if (PermissionManager.instance == null) {
            PermissionManager.instance = new PermissionManager();
        }
        instance.packageManager = context.getPackageManager();
        instance.packageInfos = instance.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        return instance;
    }


    public List<AppInfo> getAllApplicationInfos() {
        List<AppInfo> applicationInfos = new ArrayList<>();

        for (final PackageInfo packageInfo : packageInfos) {
            // Apps with FLAG_SYSTEM set are left out entirely.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            String packageName = packageInfo.applicationInfo.packageName;
            String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            Drawable icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
            String versionName = packageInfo.versionName;
            // requestedPermissions is null for a package that requests nothing; the null check
            // below leaves ps empty in that case.
            String[] permissions = packageInfo.requestedPermissions;
            List<String> ps = new ArrayList<>();

            if (permissions != null) {
                for (String permission : permissions) {
                    if (isDangerousPermission(permission)) {
                        ps.add(permission);
                    }
                }
            }

            // The app whose label is exactly "security" is skipped, matched by label rather than
            // package name.
            if (appName.equals("security")) {
                continue;
            }

            AppInfo appInfo = new AppInfo();
            appInfo.setPackageName(packageName);
            appInfo.setAppName(appName);
            appInfo.setIcon(icon);
            // Both the full requested list and the filtered dangerous subset are kept. grouping
            // reads the full list and compares it against the category arrays.
            appInfo.setPermissions(permissions);
            appInfo.setVersionName(versionName);
            // The toArray call always yields a non-null array, which is empty when no dangerous
            // permission is requested.
            appInfo.setDangerousPermissions(ps.toArray(new String[ps.size()]));
            applicationInfos.add(appInfo);
        }
        // The sort uses compareTo, which places apps with more dangerous permissions first.
        Collections.sort(applicationInfos);
        return applicationInfos;
    }

    /**
     * This is an inner, non-static class, so each AppInfo holds a reference to the
     * PermissionManager that created it.
     */
    public class AppInfo implements Comparable<AppInfo>{
        private String packageName;
        private String appName;
        private Drawable icon;
        private String versionName;

        /**
         * Holds every requested permission and may be null; dangerousPermissions below is the
         * filtered subset.
         */
        private String[] permissions;

        private String[] dangerousPermissions;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public void setPermissions(String[] permissions) {
            this.permissions = permissions;
        }

        public String[] getDangerousPermissions() {
            return dangerousPermissions;
        }

        public void setDangerousPermissions(String[] dangerousPermissions) {
            this.dangerousPermissions = dangerousPermissions;
        }

        /**
         * Sorts in descending order of dangerous-permission count. For example, comparing an app
         * with 5 against one with 2 gives 2 - 5 = -3, so the app with 5 sorts earlier. If either
         * side's array is null, the result is 1.
         */
        @Override
        public int compareTo(AppInfo appInfo) {
            if (appInfo.dangerousPermissions == null || dangerousPermissions == null) {
                return 1;
            }
            return appInfo.dangerousPermissions.length - dangerousPermissions.length;
        }
    }

    /**
     * Tests each requested permission of each app against every category array using independent
     * ifs rather than else-ifs. Apps with null permissions are skipped. Every key is present in
     * the result, with an empty list when no app matches, and some keys contain spaces, such as
     * "micro phone" and "call log". Input order, and so the sort order, is kept within each list.
     */
    public HashMap<String, ArrayList<AppInfo>> grouping(List<AppInfo> applicationInfos) {
        HashMap<String, ArrayList<AppInfo>> map = new HashMap<>();
        ArrayList<AppInfo> calendar = new ArrayList<>();
        ArrayList<AppInfo> camera = new ArrayList<>();
        ArrayList<AppInfo> contacts = new ArrayList<>();
        ArrayList<AppInfo> location = new ArrayList<>();
        ArrayList<AppInfo> microphone = new ArrayList<>();
        ArrayList<AppInfo> phoneStatus = new ArrayList<>();
        ArrayList<AppInfo> callPhone = new ArrayList<>();
        ArrayList<AppInfo> callLog = new ArrayList<>();
        ArrayList<AppInfo> sensors = new ArrayList<>();
        ArrayList<AppInfo> sms = new ArrayList<>();
        ArrayList<AppInfo> storage = new ArrayList<>();
        for (AppInfo applicationInfo : applicationInfos) {
            String[] permissions = applicationInfo.getPermissions();
            if (permissions == null) {
                continue;
            }
            // An app requesting both READ_CALENDAR and WRITE_CALENDAR hits the calendar category
            // twice, and addItemToList keeps only one entry for it.
            for(String s: permissions) {
                if (isContainPermission(s, DANGEROUS_PERMISSIONS_CALENDAR)) {
                    addItemToList(calendar, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_CAMERA)) {
                    addItemToList(camera, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_CONTACTS)) {
                    addItemToList(contacts, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_LOCATION)) {
                    addItemToList(location, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_MICROPHONE)) {
                    addItemToList(microphone, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_PHONE_STATUS)) {
                    addItemToList(phoneStatus, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_CALL_PHONE)) {
                    addItemToList(callPhone, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_CALL_LOG)) {
                    addItemToList(callLog, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_SENSORS)) {
                    addItemToList(sensors, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_SMS)) {
                    addItemToList(sms, applicationInfo);
                } if (isContainPermission(s, DANGEROUS_PERMISSIONS_STORAGE)) {
                    addItemToList(storage, applicationInfo);
                }
            }

        }

        map.put("calendar", calendar);
        map.put("camera", camera);
        map.put("contacts", contacts);
        map.put("location", location);
        map.put("micro phone", microphone);
        map.put("phone status", phoneStatus);
        map.put("call phone", callPhone);
        map.put("call log", callLog);
        map.put("sensors", sensors);
        map.put("sms", sms);
        map.put("storage", storage);

        return map;
    }

    /**
     * Adds the app only if no entry with an equal app name is already in the list, so two packages
     * sharing one label appear only once. Each add scans the whole list.
     */
    private void addItemToList(ArrayList<AppInfo> list, AppInfo applicationInfo) {
        boolean exist = false;
        for (AppInfo i : list) {
            if (i.getAppName().equals(applicationInfo.getAppName())) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            list.add(applicationInfo);
        }
    }

    /**
     * Returns true on an exact, case-sensitive match of s against any element of the given array.
     */
    private boolean isContainPermission(String s, String[] permissions) {
        for (String p: permissions) {
            if (s.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same exact-match test as isContainPermission across all eleven category arrays
     * in turn, returning true on the first hit and false if none match.
     */
    private boolean isDangerousPermission(String s) {
        for (String p : DANGEROUS_PERMISSIONS_CALENDAR) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_CAMERA) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_CONTACTS) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_LOCATION) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_MICROPHONE) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_PHONE_STATUS) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_CALL_PHONE) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_CALL_LOG) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_SENSORS) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_SMS) {
            if (s.equals(p)) {
                return true;
            }
        }
        for (String p : DANGEROUS_PERMISSIONS_STORAGE) {
            if (s.equals(p)) {
                return true;
            }
        }
        return false;
    }



}
