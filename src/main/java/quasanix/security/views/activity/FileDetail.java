/*
 * Shows the type, size, path, icon and last modified time of a single SFile, looked up in DBUtils
 * by the "path" extra of the starting intent. Files show their stored size and suffix, with an
 * icon chosen by IconSelector. Folders show the sum of the sizes of all files DBUtils returns
 * under that path, plus a fixed folder label and drawable. The OK ripple view closes the screen.
 */
package quasanix.security.views.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.andexert.library.RippleView;

import java.util.List;

import quasanix.security.R;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.utils.DateUtils;
import quasanix.security.utils.FileUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.widget.CustomRippleView;

/**
 * 文件细节显示
 */

public class FileDetail extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_detail);
        SFile file = DBUtils.findFileByPath(getIntent().getStringExtra("path"));
        TextView type = findViewById(R.id.file_detail_type);
        TextView size = findViewById(R.id.file_detail_size);
        TextView pathtv = findViewById(R.id.file_detail_path);
        TextView changetime = findViewById(R.id.file_detail_time);
        ImageView icon = findViewById(R.id.file_detail_icon);
        RippleView rippleView = findViewById(R.id.file_detail_ok);
        // When no record matches the path, only a warning toast is shown; the views keep their
        // layout defaults and the OK click handler is never attached.
        if(file == null){
            CustomToast.showWarning(this,getString(R.string.t166));
        }else{
            if (file.isFile()) {
                // The size is stored as a string, so it is parsed to a long before byte2Size
                // formats it; a non-numeric value would throw NumberFormatException here.
                size.setText(FileUtils.byte2Size(Long.parseLong(file.getSize())));
                type.setText(file.getSuffix());
                IconSelector.with(this).setImageView(icon).setSuffix(file.getSuffix()).select();
            } else {
                size.setText(FileUtils.byte2Size(getFolderSize(file.getPath())));
                type.setText("folder");
                icon.setImageDrawable(getResources().getDrawable(R.drawable.common_green));
            }
            pathtv.setText(file.getPath());
            changetime.setText(DateUtils.long2String(file.getLastModifyTime()));
            CustomRippleView.getInstance().setOnclick(rippleView, v -> {
                finish();
            });
        }
    }

    private long getFolderSize(String path) {
        DBUtils.initPathRet();
        List<SFile>retFiles = DBUtils.getPathAllFiles(path);
        long allSize = 0;
        for (SFile s : retFiles) {
            allSize = allSize + Long.valueOf(s.getSize());
        }
        return allSize;
    }
}
