/*
 * Shows the privacy layout and closes the screen when the back ripple view is clicked, with
 * BaseActivity's portrait lock and registration.
 */
package quasanix.security.views.activity;

import android.os.Bundle;

import com.andexert.library.RippleView;

import quasanix.security.R;
import quasanix.security.views.activity.widget.CustomRippleView;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        RippleView ripple = findViewById(R.id.back);
        CustomRippleView.getInstance().setOnclick(ripple, v -> finish());
    }
}
