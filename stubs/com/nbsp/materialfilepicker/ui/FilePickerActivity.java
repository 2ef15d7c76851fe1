// Small replacement for the MaterialFilePicker library, which is not served here.
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lists a folder from external storage: ".." goes up, a folder opens, a file is returned in RESULT_FILE_PATH. */
public class FilePickerActivity extends Activity {
    public static final String ARG_CLOSEABLE = "arg_closeable";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<File> adapter;
    private TextView pathText;
    private File dir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (getIntent().getBooleanExtra(ARG_CLOSEABLE, false)) {
            Button close = new Button(this);
            close.setText("Close");
            close.setOnClickListener(v -> finish());
            root.addView(close);
        }
        pathText = new TextView(this);
        root.addView(pathText);
        adapter = new ArrayAdapter<File>(this, 0, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView != null ? (TextView) convertView : new TextView(getContext());
                File f = getItem(position);
                row.setPadding(32, 24, 32, 24);
                row.setText(f.equals(dir.getParentFile()) ? ".." : f.getName());
                return row;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File f = files.get(position);
            if (f.isDirectory()) {
                load(f);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, f.getAbsolutePath()));
                finish();
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Always starts at the external storage root; the library's activity can also take a start
        // path and a file filter from its intent, which this stub ignores.
        load(Environment.getExternalStorageDirectory());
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
}
