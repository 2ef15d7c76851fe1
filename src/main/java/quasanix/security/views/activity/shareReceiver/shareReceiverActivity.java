/*
 * Receives files shared into the app from other apps, shows their resolved local paths in a list,
 * and on the start button hands them to the AES multi-file encryptor. onCreate turns the incoming
 * SEND or SEND_MULTIPLE stream URIs into path strings through UriUtils. It stores them in the
 * paths field and binds them to the RecyclerView through the inner ListAdapter. onClick reads the
 * same field to build encryption targets. An EventBus subscription, registered at the end of
 * onCreate, closes the screen with success toasts when an ENCRYPT_SUCCESS event arrives, and
 * onDestroy unregisters it.
 */
package quasanix.security.views.activity.shareReceiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.core.Aes;
import quasanix.security.event.Actions;
import quasanix.security.event.BaseEvent;
import quasanix.security.event.EventHelper;
import quasanix.security.utils.UriUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;

/**
 * 被分享时的界面
 */
public class shareReceiverActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private Button start;

    /**
     * Resolved file paths; stays null when the intent is not a send action with a MIME type, or
     * when a single send's URI fails to resolve, and onClick checks for null before encrypting.
     */
    private List<String> paths;
    private String TAG = "shareReceiverActivity";

    //关闭按钮
    private ImageView close;

    private Context context;

    /**
     *     加密线程完成  8   null
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_receiver);

        context = this;

        //获取分享而来的文件路径

        recyclerView = findViewById(R.id.recycle);
        start = findViewById(R.id.start);
        start.setOnClickListener(this);
        close = findViewById(R.id.close);
        close.setOnClickListener(this);
        Intent intent = getIntent();

        String action = intent.getAction();
        String mineType = intent.getType();

        // 处理发送的单个文件
        if (Intent.ACTION_SEND.equals(action) && mineType != null) {

            // A single shared item arrives as one Uri in EXTRA_STREAM rather than as a list.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            String filePath = null;

            try {
                filePath = UriUtils.getPath(this, uri);
                Log.d("", filePath);
                // The list is created only after resolution succeeds, so a failure leaves paths
                // null and no adapter set.
                paths = new ArrayList<String>();
                paths.add(filePath);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(new ListAdapter(paths));
            } catch (Exception e) {
                e.printStackTrace();
                CustomToast.showWarning(context, getString(R.string.t_error));
            }



        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mineType != null){
            //处理发送多个文件
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            paths = new ArrayList<String>();
            // Each URI is resolved on its own; one that throws shows a warning toast and is
            // skipped, so the list can hold fewer paths than URIs were shared.
            for(Uri url :
                    uris){
                try {
                    String filePath = UriUtils.getPath(this,url);

                    Log.d("", filePath);
                    paths.add(filePath);

                } catch (Exception e) {
                    e.printStackTrace();
                    CustomToast.showWarning(context, getString(R.string.t_error));
                }
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new ListAdapter(paths));
        }

        //注册EventBus
        EventHelper.regist(this);
    }


    /**
     * Runs on the main thread, so the toasts and finish happen on the UI thread; events with any
     * other action are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent baseEvent) {
        if (baseEvent.getAction() == Actions.ENCRYPT_SUCCESS) {
            CustomToast.showSuccess(context,
                    getString(R.string.t192));
            CustomToast.showSuccess(context,
                    getString(R.string.t193));
            this.finish();
        }
    }

    /**
     * 点击事件
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                // With paths null, start just closes the screen; otherwise encryption is started
                // and the activity finishes right away rather than waiting for the success event.
                if (paths != null) {
                    startEncrypt(paths);
                }
                finish();
                break;
            case R.id.close:
                finish();
                break;
        }
    }


    /**
     * Keeps the list reference it is given, not a copy, and shows one row per path with the path
     * text.
     */
    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        private List<String> paths;

        public ListAdapter(List<String> paths) {
            this.paths = paths;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.activity_share_receiver_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.pathView.setText(paths.get(position));

        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView pathView;

            public ViewHolder(View itemView) {
                super(itemView);
                pathView = itemView.findViewById(R.id.path);
            }
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the default EventBus so a destroyed instance gets no further
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 开始加密
     *
     * @param paths
     */
    private void startEncrypt(List<String> paths) {
        //新建密文的保存路径名
        List<String> resultPaths = new LinkedList<>();
        //记录明文的路径
        List<String> plaintext = new LinkedList<String>();

        // Builds two parallel lists in input order: the source path, and a target made from
        // "root/" plus the file name alone, e.g. "/sdcard/Download/a.pdf" gives "root/a.pdf". Two
        // sources with the same name in different folders get the same target. Both lists go to
        // Aes.startEncryptMutiFiles in normal mode.
        for (String path :
                paths) {
            File file = new File(path);
            Log.i(TAG, "获取到文件的路径为 : " + path);
            resultPaths.add("root/" + file.getName());
            plaintext.add(path);
        }

        //进行加密
        Aes.startEncryptMutiFiles(this, plaintext, Aes.MODEL_NORMAL,
                resultPaths);
    }

}
