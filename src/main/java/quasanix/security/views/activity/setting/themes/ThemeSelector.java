/*
 * Fills a RecyclerView with a five-column grid of coloured circles, one per theme. The pro list is
 * used when VersionUtils.checkPro passes; otherwise the default list is used. Binding marks as
 * selected the circle whose name matches the stored main theme, unless the original-theme flag is
 * set. A click applies the theme through ThemeUtils.setMainTheme and finishes the host, so the
 * context passed to with must be an Activity. Usage is
 * ThemeSelector.with(context).setRecycleView(view).
 */
package quasanix.security.views.activity.setting.themes;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.multimoon.colorful.ThemeColor;

import java.util.ArrayList;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.utils.VersionUtils;
import quasanix.security.views.CustomView.CircleView;

public class ThemeSelector {

    private Context context;

    private RecyclerView recycleView;

    private ThemeColor[] themeColor;

    private String TAG = getClass().getName();

    /**
     * The theme list is fixed here, so a change in pro status is reflected only by a new selector.
     */
    private ThemeSelector(Context context) {
        this.context = context;
        if(VersionUtils.checkPro(context)) {
            themeColor = ThemeUtils.getProThemes();
        } else {
            themeColor = ThemeUtils.getDefaultThemes();
        }
    }

    public static ThemeSelector with(Context context) {
        return new ThemeSelector(context);
    }

    /**
     * Attaches the grid layout manager and a fresh adapter, then returns this for chaining.
     */
    public ThemeSelector setRecycleView(RecyclerView recycleView) {
        this.recycleView = recycleView;
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(context,5);
        recycleView.setLayoutManager(mGridLayoutManager);
        recycleView.setAdapter(new RecycleAdapter());
        return this;
    }

    /**
     * Inner (non-static) class, so it reads the enclosing selector's context and themeColor array
     * directly.
     */
    class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.ViewHolder> {

        /**
         * Gets one entry per bind, rebinds of recycled holders included. A click deselects every
         * circle in this list but the clicked one.
         */
        private ArrayList<CircleView> circleViews = new ArrayList<>();

        @Override
        public RecycleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = layoutInflater.inflate(R.layout.theme_selector_item,parent,false);
            RecycleAdapter.ViewHolder viewHolder = new RecycleAdapter.ViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The circle shows the normal shade of the theme's colour pack.
            holder.circleView.setColor(themeColor[position].getColorPack().normal().asInt());
            String theme = AppSetting.getMainTheme(context);
            Log.d(TAG, "theme : "+theme);
            // While AppSetting.isOriginalTheme is true, no circle is marked, even if a name
            // matches.
            if(themeColor[position].getThemeName().equals(theme) && !AppSetting.isOriginalTheme(context)) {
                holder.circleView.setSelected(true);
            } else {
                holder.circleView.setSelected(false);
            }

            holder.circleView.setOnClickListener(v->{
                holder.circleView.setSelected(true);

                for(int i=0;i<circleViews.size();i++) {
                    if(circleViews.get(i)!=holder.circleView) {
                        circleViews.get(i).setSelected(false);
                    }
                }

                ThemeUtils.setMainTheme(context, themeColor[position]);

                ((Activity) context).finish();
            });

            // Added after the listener is set, so this circle also takes part in the deselect loop
            // of later clicks.
            circleViews.add(holder.circleView);
        }


        @Override
        public int getItemCount() {
            return themeColor.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private CircleView circleView;
            ViewHolder(View itemView) {
                super(itemView);
                circleView = itemView.findViewById(R.id.cicleview);
            }
        }
    }
}
