// Small replacement for the LFilePicker library, which is not served here.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

/** Builds and starts the file picker; the chosen paths come back in the "paths" extra. */
public class LFilePicker {
    private Activity activity;
    private int requestCode;
    private String startPath;
    private boolean multiMode = true;
    private int maxNum = Integer.MAX_VALUE;
    private int theme;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withStartPath(String startPath) {
        this.startPath = startPath;
        return this;
    }

    public LFilePicker withMutilyMode(boolean multiMode) {
        this.multiMode = multiMode;
        return this;
    }

    public LFilePicker withMaxNum(int maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    public LFilePicker withTheme(int theme) {
        this.theme = theme;
        return this;
    }

    /**
     * The picker can only be started from an activity here, while the library can also start it
     * from a fragment and apply a file filter.
     */
    public void start() {
        Intent intent = new Intent(activity, LFilePickerActivity.class);
        intent.putExtra("startPath", startPath);
        intent.putExtra("multiMode", multiMode);
        intent.putExtra("maxNum", maxNum);
        intent.putExtra("theme", theme);
        activity.startActivityForResult(intent, requestCode);
    }
}
