/*
 * Hosts the encrypt and decrypt fragments as two swipeable tabs under a tab strip colored from the
 * theme, with a back control that closes the screen.
 */
package quasanix.security.views.activity.stringCrypt;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import quasanix.security.R;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.setting.themes.ThemeUtils;
import quasanix.security.views.activity.widget.CustomRippleView;

/**
 * 字符串加密
 */
public class StringCryptActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_string_crypt);

        // Tabs appear in the order added, encrypt first and then decrypt, each titled from a
        // string resource and created by class through the pager adapter.
        FragmentPagerItemAdapter adapter = new
                FragmentPagerItemAdapter(getSupportFragmentManager(),
                FragmentPagerItems.with(this)
                        .add(getString(R.string.t45), EncryptFragment.class)
                        .add(getString(R.string.t46), DecrypttFragment.class)

                        .create());

        // 设置 ViewPager
        ViewPager viewPager = (ViewPager)
                findViewById(R.id.viewpager);
        // A limit of 2 keeps both pages alive, so each tab's typed input and result survive
        // switching between tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        //tab
        SmartTabLayout viewPagerTab = (SmartTabLayout)
                findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);
        // The tab strip background takes the current theme's primary color.
        viewPagerTab.setBackgroundColor(ThemeUtils.getPrimaryColor(this));

        //返回按键
        CustomRippleView.getInstance().setOnclick(findViewById(R.id.back), v -> {
            // The back control only finishes this activity, returning to whatever screen launched
            // it.
            finish();
        });

    }


}
