/*
 * Shows how storage is split among media, documents, apps and other files. Byte totals per
 * category come from FileUtils.countFileTypeSize. They are formatted as text, and also drawn as a
 * stack of arcs, each sized as a percentage of the total storage from AppSetting. Media is the sum
 * of the video, audio and photo totals.
 */
package quasanix.security.views.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.andexert.library.RippleView;

import devlight.io.library.ArcProgressStackView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.utils.FileUtils;
import quasanix.security.views.activity.widget.CustomRippleView;

/**
 * 显示分布磁盘占用信息
 */
public class StorageActivity extends BaseActivity {
    /**
     * Total storage in bytes, the divisor for every arc percentage; it must be set before
     * getPercent is first called.
     */
    BigDecimal storageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_detail);
        storageSize = new BigDecimal(AppSetting.getTotalStorageSize(this));
        HashMap<String, BigDecimal> fileTypeSize = FileUtils.countFileTypeSize();
        // The keys must match those used by countFileTypeSize; a missing key gives null here.
        BigDecimal videoBytes = fileTypeSize.get("videoSize");
        String videoSize = FileUtils.byte2Size(videoBytes);
        BigDecimal audioBytes = fileTypeSize.get("audioSize");
        String audioSize = FileUtils.byte2Size(audioBytes);
        BigDecimal imageBytes = fileTypeSize.get("photoSize");
        String imageSize = FileUtils.byte2Size(imageBytes);
        BigDecimal appBytes = fileTypeSize.get("appSize");
        String appSize = FileUtils.byte2Size(appBytes);
        BigDecimal textBytes = fileTypeSize.get("textSize");
        String textSize = FileUtils.byte2Size(textBytes);
        BigDecimal otherBytes = fileTypeSize.get("otherSize");
        String otherSize = FileUtils.byte2Size(otherBytes);

        BigDecimal sum = new BigDecimal(0).add(videoBytes).add(audioBytes).add(imageBytes);
        String mediaSize = FileUtils.byte2Size(sum);


        ((TextView) findViewById(R.id.media_size)).setText(mediaSize);
        ((TextView) findViewById(R.id.app_size)).setText(appSize);
        ((TextView) findViewById(R.id.text_size)).setText(textSize);
        ((TextView) findViewById(R.id.other_size)).setText(otherSize);

        // Paired color tables: index i gives the start and end colors of the i-th arc model, in
        // the order the models are added below.
        int[] end = new int[]{0xFF27AAB4, 0xFF2AB6C0, 0xFF2ABBC6, 0xFF6BD8E1};
        int[] start = new int[]{0xFFE0E0E0, 0xFFE6E6E6, 0xFFE8E8E8, 0xFFFAFAFA};

        ArcProgressStackView arcProgress = findViewById(R.id.arc_progress);
        ArrayList<ArcProgressStackView.Model> models = new ArrayList<>();

        models.add(new ArcProgressStackView.Model("Media", getPercent(sum), start[0], end[0]));
        models.add(new ArcProgressStackView.Model("document", getPercent(textBytes), start[1], end[1]));
        models.add(new ArcProgressStackView.Model("Application", getPercent(appBytes), start[2], end[2]));

        models.add(new ArcProgressStackView.Model("Other", getPercent(otherBytes), start[3], end[3]));

        arcProgress.setModels(models);
        CustomRippleView.getInstance().setOnclick(findViewById(R.id.back),v->{
            finish();
        });
    }


    /**
     * Divides to two decimal places with HALF_EVEN rounding, then scales by 100 and truncates to
     * an int, so the result is always a whole percent. For example, 3 of 10 bytes gives 0.30 and
     * then 30, and 1 of 3 gives 0.33 and then 33. Values above 100 are capped at 100 so an arc
     * never exceeds full.
     */
    private int getPercent(BigDecimal size) {
        int percent = size.divide(storageSize, 2, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100)).intValue();
        return percent > 100 ? 100 : percent;
    }
}
