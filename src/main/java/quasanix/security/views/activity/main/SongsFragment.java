/*
 * Lists stored music records vertically through ListAdapter, which is handed the activity and the
 * record list. onCreateView loads the records and registers the fragment for events. An
 * encrypt-success or refresh-songs action re-queries and swaps in a new ListAdapter, and a
 * no-app-to-open-file action shows a confirmation dialog.
 */
package quasanix.security.views.activity.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import quasanix.security.event.EventHelper;
import quasanix.security.event.SongsFragmentEvent;
import quasanix.security.views.CustomView.CustomDialog;

public class SongsFragment extends Fragment {
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Replaced on every reload; each ListAdapter gets the list that was current when it was built,
     * so a new adapter is needed to show new data.
     */
    private List<SFile> sFiles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        sFiles = DBUtils.findAllMusicFiles(context);
        // The picture-screen layout is reused; only its recycle view is looked up here.
        View rootView = inflater.inflate(R.layout.activity_classification_picture, container, false);
        recyclerView = rootView.findViewById(R.id.recycle);
        ListAdapter listAdapter = new ListAdapter(getActivity(), sFiles);
        // LinearLayoutManager stacks one record per row, in contrast to the grids used for
        // pictures and videos.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(listAdapter);
        EventHelper.regist(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread per ThreadMode.MAIN. Both reload cases rebuild the adapter with the
     * fresh list rather than updating the old one, and any action not listed is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SongsFragmentEvent event) {

        switch (event.getAction()) {
            case Actions.ENCRYPT_SUCCESS:
                sFiles = DBUtils.findAllMusicFiles(context);
                recyclerView.setAdapter(new ListAdapter(getActivity(), sFiles));
                break;
            case Actions.REFRESH_SONGS:
                sFiles = DBUtils.findAllMusicFiles(context);
                recyclerView.setAdapter(new ListAdapter(getActivity(), sFiles));
                break;
            case Actions.CAN_NOT_FIND_APP_OPEN_FILE:
                // The dialog's only callback just dismisses it.
                CustomDialog.showConfirmWithCallback(context, "Can not find any app to open this file", (dialog, which) -> dialog.dismiss());
                break;
        }
    }
}
