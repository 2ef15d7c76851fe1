/*
 * Shows stored document files in a vertical RecyclerView list and keeps that list current through
 * EventBus. The list is loaded from DBUtils when the view is created. While the view exists,
 * DocFragmentEvent messages either show a dialog saying no app can open the file, or reload the
 * list.
 */
package quasanix.security.views.activity.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.DocFragmentEvent;
import quasanix.security.event.EventHelper;
import quasanix.security.views.CustomView.CustomDialog;

/**
 * 展示所有文档类型文件的fragment
 */
public class DocFragment extends Fragment {
    /**
     * Replaced with a new list on each reload rather than modified in place.
     */
    private List<SFile> sFiles = new ArrayList<>();
    private RecyclerView recyclerView;
    private Context context;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        RecyclerView.Adapter adapter;
        sFiles = DBUtils.findAllDocFiles(context);
        View view = inflater.inflate(R.layout.activity_classification_picture,container,false);
        recyclerView = view.findViewById(R.id.recycle);
        adapter = new ListAdapter(getActivity(),sFiles);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Registered only after recyclerView exists, so the event handler can use it safely from
        // the first delivered event.
        EventHelper.regist(this);
        //返回该View
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers events on the UI thread, which the dialog and the adapter swap
     * require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DocFragmentEvent event){
        // Actions not listed here are ignored.
        switch (event.getAction()){
            // 没有可以打开该文件的应用
            case Actions.CAN_NOT_FIND_APP_OPEN_FILE:
                CustomDialog.showConfirmWithCallback(context, "Can not find any app to open this file", (dialog, which) -> {
                    dialog.dismiss();
                });
                break;

            // 重新加载文档列表
            case Actions.ENCRYPT_SUCCESS:
                // sFiles now refers to a fresh list, so a new ListAdapter is built over it rather
                // than notifying the old one.
                sFiles = DBUtils.findAllDocFiles(context);
                recyclerView.setAdapter(new ListAdapter(getActivity(),sFiles));
                break;

            // Reloads the list exactly as ENCRYPT_SUCCESS does.
            case Actions.REFRESH_DOC:
                sFiles = DBUtils.findAllDocFiles(context);
                recyclerView.setAdapter(new ListAdapter(getActivity(),sFiles));
                break;
        }
    }
}
