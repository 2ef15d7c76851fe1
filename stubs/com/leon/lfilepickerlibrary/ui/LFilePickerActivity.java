// Small replacement for the LFilePicker library, which is not served here.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lists a folder: ".." goes up, a folder opens, a file is checked or unchecked; OK returns the checked paths. */
public class LFilePickerActivity extends Activity {
    private final List<File> files = new ArrayList<>();
    private final ArrayList<String> chosen = new ArrayList<>();
    private ArrayAdapter<File> adapter;
    private TextView pathText;
    private File dir;
    private boolean multiMode;
    private int maxNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra("theme", 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        multiMode = getIntent().getBooleanExtra("multiMode", true);
        maxNum = getIntent().getIntExtra("maxNum", Integer.MAX_VALUE);
        String start = getIntent().getStringExtra("startPath");
        dir = start != null && new File(start).isDirectory() ? new File(start) : Environment.getExternalStorageDirectory();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathText = new TextView(this);
        root.addView(pathText);
        adapter = new ArrayAdapter<File>(this, 0, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView row = convertView != null ? (CheckedTextView) convertView : new CheckedTextView(getContext());
                File f = getItem(position);
                row.setPadding(32, 24, 32, 24);
                row.setText(f.equals(dir.getParentFile()) ? ".." : f.getName());
                row.setChecked(chosen.contains(f.getAbsolutePath()));
                row.setCheckMarkDrawable(!f.isFile() ? 0 : row.isChecked()
                        ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                return row;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(files.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> finishWith(chosen));
        if (multiMode) root.addView(ok);
        setContentView(root);
        load(dir);
    }

    private void load(File folder) {
        dir = folder;
        pathText.setText(folder.getAbsolutePath());
        files.clear();
        if (folder.getParentFile() != null) files.add(folder.getParentFile());
        File[] list = folder.listFiles();
        if (list != null) {
            Arrays.sort(list, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            files.addAll(Arrays.asList(list));
        }
        adapter.notifyDataSetChanged();
    }

    private void pick(File f) {
        String path = f.getAbsolutePath();
        if (f.isDirectory()) {
            load(f);
        } else if (!multiMode) {
            finishWith(new ArrayList<>(Arrays.asList(path)));
        } else if (chosen.contains(path)) {
            chosen.remove(path);
        } else if (chosen.size() >= maxNum) {
            Toast.makeText(this, "At most " + maxNum + " files", Toast.LENGTH_SHORT).show();
        } else {
            chosen.add(path);
        }
        adapter.notifyDataSetChanged();
    }

    private void finishWith(ArrayList<String> paths) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
        finish();
    }
}
