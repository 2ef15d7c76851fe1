/*
 * Forces portrait orientation and registers each created activity with the SApplication instance
 * through addActivity, so every subclass gets both simply by calling super.onCreate.
 */
package quasanix.security.views.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import io.multimoon.colorful.CAppCompatActivity;

import quasanix.security.application.SApplication;

public class BaseActivity extends CAppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((SApplication) getApplication()).addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
