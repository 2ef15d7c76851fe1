// Small replacement for the Colorful theme library (io.multimoon.colorful), which is not served here.
package io.multimoon.colorful;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Paints the status bar and the action bar (or toolbar set as one) in the chosen primary colour. */
public class CAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ColorfulKt.primary != null) {
            getWindow().setStatusBarColor(ColorfulKt.primary.getColorPack().normal().asInt());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (ColorfulKt.primary != null && getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorfulKt.primary.getColorPack().normal().asInt()));
        }
    }
}
