/*
 * Builds a guillotine-style menu over an activity. buildMenu inflates the menu layout into the
 * activity's parent FrameLayout, wires three ripple entries that start the settings, about and
 * privacy screens, and links the animation to the open button and the toolbar. The static
 * isMenuOpen flag is set by the animation listener, so other code can check the menu state.
 * closeMenu closes the menu through the menu's own close button. buildMenu must run before
 * closeMenu.
 */
package quasanix.security.views.activity.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.andexert.library.RippleView;
import com.yalantis.guillotine.animation.GuillotineAnimation;
import com.yalantis.guillotine.interfaces.GuillotineListener;

import quasanix.security.R;
import quasanix.security.views.activity.PrivacyActivity;
import quasanix.security.views.activity.setting.AboutActivity;
import quasanix.security.views.activity.setting.SettingActivity;

/**
 * 主页菜单
 */

public class MainMenu {
    /**
     * Static, so it is shared by every MainMenu instance and reflects the last open or close
     * event.
     */
    public static boolean isMenuOpen = false;
    private Activity context;
    private View guillotineMenu;
    private Toolbar toolbar;

    private MainMenu(Context context, Toolbar toolbar) {
        // The cast throws ClassCastException if the context is not an Activity. An Activity is
        // needed here for findViewById and startActivity.
        this.context = (Activity) context;
        this.toolbar = toolbar;
    }

    public static MainMenu with(Context context, Toolbar toolbar) {
        return new MainMenu(context, toolbar);
    }

    public void buildMenu() {
        guillotineMenu = LayoutInflater.from(context).inflate(R.layout.guillotine, null);
        FrameLayout frameLayout = context.findViewById(R.id.parent);
        // The activity layout must contain a FrameLayout with id parent, or this line throws
        // NullPointerException.
        frameLayout.addView(guillotineMenu);

        // 设置
        RippleView rippleView = guillotineMenu.findViewById(R.id.guillotine_setting);
        CustomRippleView.getInstance().setOnclick(rippleView, rippleView1 -> {
            Intent intent = new Intent(context, SettingActivity.class);
            context.startActivity(intent);
        });

        // 关于
        rippleView = guillotineMenu.findViewById(R.id.guillotine_about);
        CustomRippleView.getInstance().setOnclick(rippleView, rippleView1 -> {
            Intent intent = new Intent(context, AboutActivity.class);
            context.startActivity(intent);
        });

        // to隐私空间
        rippleView = guillotineMenu.findViewById(R.id.guillotine_share);
        CustomRippleView.getInstance().setOnclick(rippleView, rippleView1 -> {
            Intent intent = new Intent(context, PrivacyActivity.class);
            context.startActivity(intent);
        });

        ImageView imageView = context.findViewById(R.id.menu_open);
        // setClosedOnStart(true) keeps the menu hidden when it is first built. menu_open starts
        // the opening and menu_close starts the closing.
        new GuillotineAnimation.GuillotineBuilder(guillotineMenu, guillotineMenu.findViewById(R.id.menu_close), imageView)
                .setActionBarViewForAnimation(toolbar)
                .setClosedOnStart(true)
                .setGuillotineListener(new GuillotineListener() {
                    @Override
                    public void onGuillotineOpened() {
                        isMenuOpen = true;
                    }

                    @Override
                    public void onGuillotineClosed() {
                        isMenuOpen = false;
                    }
                }).build();
    }

    public void closeMenu() {
        // Clicking menu_close reuses the close view given to the builder, so the listener resets
        // isMenuOpen. This throws NullPointerException if buildMenu has not run.
        guillotineMenu.findViewById(R.id.menu_close).performClick();
    }
}
