/*
 * Runs a four-page onboarding flow built on AhoyOnboarderActivity. It creates cards from string
 * and drawable resources, applies shared colors and styling, and hands them to the library in list
 * order. Pressing Finish records in AppSetting that the welcome was shown. It then opens
 * LockActivity and closes this screen.
 */
package quasanix.security.views.activity.Welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.codemybrainsout.onboarder.AhoyOnboarderActivity;
import com.codemybrainsout.onboarder.AhoyOnboarderCard;

import java.util.ArrayList;
import java.util.List;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.views.activity.lock.LockActivity;

public class WelcomeActivity extends AhoyOnboarderActivity {
    private String TAG = getClass().getName();
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        AhoyOnboarderCard onboarderCard1 = new AhoyOnboarderCard(getString(R.string.welcome_title_1), getString(R.string.welcome_desc_1), R.drawable.ic_keyhole);
        AhoyOnboarderCard onboarderCard2 = new AhoyOnboarderCard(getString(R.string.welcome_title_4), getString(R.string.welcome_desc_4), R.drawable.padlock_256);
        AhoyOnboarderCard onboarderCard3 = new AhoyOnboarderCard(getString(R.string.welcome_title_2), getString(R.string.welcome_desc_2), R.drawable.ic_string_encrypt);
        AhoyOnboarderCard onboarderCard4 = new AhoyOnboarderCard(getString(R.string.welcome_title_3), getString(R.string.welcome_desc_3), R.drawable.ic_folder);

        // The color setters receive resource IDs rather than color values.
        onboarderCard1.setBackgroundColor(R.color.black_transparent);
        onboarderCard2.setBackgroundColor(R.color.black_transparent);
        onboarderCard3.setBackgroundColor(R.color.black_transparent);
        onboarderCard4.setBackgroundColor(R.color.black_transparent);

        List<AhoyOnboarderCard> pages = new ArrayList<>();

        pages.add(onboarderCard1);
        pages.add(onboarderCard2);
        pages.add(onboarderCard3);
        pages.add(onboarderCard4);

        // Every page gets the same title and description colors, so a new card only needs adding
        // to the list to be styled.
        for (AhoyOnboarderCard page : pages) {
            page.setTitleColor(R.color.white);
            page.setDescriptionColor(R.color.grey_200);

        }
        setFinishButtonTitle("Finish");
        showNavigationControls(true);
        //首页的背景色
        setColorBackground(R.color.solid_one);
        //完成按钮的drawable背景样式
        setFinishButtonDrawableStyle(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        // Pages are passed last, after all styling calls.
        setOnboardPages(pages);
    }

    @Override
    public void onFinishButtonPressed() {
        Log.d(TAG, "结束引导");
        // The flag is saved before LockActivity starts. Calling finish() removes this activity
        // from the back stack, so Back from the lock screen does not return to onboarding.
        AppSetting.setHasShowWelcome(context, true);
        startActivity(new Intent(context, LockActivity.class));
        finish();
        System.gc();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
