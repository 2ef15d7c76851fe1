/*
 * Shows the current folder path as a row of name labels. init adds the root label, moveTo appends
 * a segment to currentPath and a label to the row, and back drops the last segment and its label.
 * childViews is kept as a stack in step with the segments, so back removes the label of the
 * segment it drops. init must run first because it sets pathView.
 */
package quasanix.security.views.activity.widget;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quasanix.security.R;
import quasanix.security.utils.VersionUtils;

/**
 * 路径导航栏
 */

public class PathBar {
    private Activity context;
    private LinearLayout pathView;
    private String currentPath;
    private String TAG = this.getClass().getName();
    private List<View> childViews;

    public PathBar(Activity context) {

        this.context = context;
        childViews = new ArrayList<>();
    }

    public void init(LinearLayout pathView) {
        this.pathView = pathView;
        // The stored path stays "root" in every locale; only the shown label is translated for
        // Chinese.
        currentPath = "root";

        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_main_path, null);
        TextView textView = view.findViewById(R.id.activity_main_path_name);
        if (VersionUtils.isChinese(context)) {
            textView.setText(currentPath.replace("root", "根目录"));
        } else {
            textView.setText("root");
        }
        pathView.addView(view);
        childViews.add(view);
    }


    public void hidePathView() {
        ViewGroup.LayoutParams params = pathView.getLayoutParams();
        // A height of 0 collapses the bar but keeps its labels. showPathView restores the
        // wrap-content height.
        params.height = 0;
        pathView.setLayoutParams(params);
    }

    public void showPathView() {
        ViewGroup.LayoutParams params = pathView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        pathView.setLayoutParams(params);
    }

    public void moveTo(String name) {

        // For example, "root/docs" plus the name "img" gives "root/docs/img".
        currentPath += "/" + name;
        Log.i(TAG, "当前路径为 : " + currentPath);
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_main_path, null);
        TextView textView = view.findViewById(R.id.activity_main_path_name);
        if (VersionUtils.isChinese(context)) {
            textView.setText(name.replace("root", "根目录"));
        } else {
            textView.setText(name);
        }
        pathView.addView(view);
        childViews.add(view);
    }

    public void back() {
        // At root there is no segment to drop, and the root label stays in place.
        if (currentPath.equals("root")) {
            Log.i(TAG, "已到达根路径");
            return;
        }
        String strings[] = currentPath.split("/");
        currentPath = "";
        // Rejoins all but the last segment. "root/docs/img" splits to [root, docs, img], and i =
        // 0..1 gives "root/docs", with no slash after the last kept part.
        for (int i = 0; i < strings.length - 1; i++) {
            currentPath += strings[i];
            if (i != strings.length - 2) {
                currentPath += "/";
            }
        }
        Log.i(TAG, "返回上一级 , path : " + currentPath);
        pathView.removeView(childViews.get(childViews.size() - 1));
        childViews.remove(childViews.size() - 1);
    }

    public String getCurrentPath() {
        return currentPath;
    }
}
