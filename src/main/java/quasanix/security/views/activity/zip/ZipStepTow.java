/*
 * The second stepper step shows the chosen files in a RecyclerView and opens a multi-select file
 * picker from the add button. The picker's result goes to the host activity. There,
 * ZipActivity2.onActivityResult adds each path to the static filesAdapter and points Global.FILES
 * at its list.
 */
package quasanix.security.views.activity.zip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.leon.lfilepickerlibrary.LFilePicker;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import quasanix.security.R;
import quasanix.security.utils.VersionUtils;
import quasanix.security.utils.VibrateUtils;

public class ZipStepTow extends Fragment implements Step {
    /**
     * Must stay equal to the request code 1 that ZipActivity2.onActivityResult checks.
     */
    private static final int REQUEST_CODE_APP_EXPLORE = 1;

    /**
     * Static so the activity can reach it. It is replaced with a new, empty adapter each time this
     * view is created.
     */
    public static FilesAdapter filesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_zip_step_two, container, false);
        TextView add_file = view.findViewById(R.id.add_file);
        add_file.setOnClickListener(v -> {
            VibrateUtils.vibrateShort(getActivity(), 30);
            LFilePicker picker = new LFilePicker();
            picker.withActivity(getActivity())
                    .withRequestCode(REQUEST_CODE_APP_EXPLORE)
                    .withStartPath("/storage/emulated/0/")//指定初始显示路径
                    .withMutilyMode(true);//启用或禁用多选模式

            // 非专业版最多选择3个文件
            if (!VersionUtils.checkPro(getContext()))
                picker.withMaxNum(3);

            picker.start();
        });
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        filesAdapter = new FilesAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(filesAdapter);
        return view;
    }

    @Override
    public VerificationError verifyStep() {
        return null;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(VerificationError error) {
    }

}
