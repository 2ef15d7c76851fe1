/*
 * Shows a calendar-looking screen whose search box doubles as a hidden entry point. onCreate sets
 * up the toolbar and search view, and onCreateOptionsMenu attaches the search view to the menu's
 * search item. Each text change is compared exactly against "1212", which opens LockActivity and
 * closes this screen, and "1313", which opens StringCryptActivity and keeps it.
 */
package quasanix.security.views.activity.camouflage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import quasanix.security.R;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.lock.LockActivity;
import quasanix.security.views.activity.stringCrypt.StringCryptActivity;

public class CalendarActivity extends BaseActivity implements MaterialSearchView.OnQueryTextListener {

    private MaterialSearchView searchView;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * The codes are matched on every keystroke, not on submit, so no enter key is needed.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("CalendarActivity",newText);
        if (newText.equals("1212")){
            startActivity(new Intent(context, LockActivity.class));
            // Finishing here means back from the lock screen does not return to the calendar.
            finish();
        }
        if (newText.equals("1313")){
            startActivity(new Intent(context, StringCryptActivity.class));
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calendar, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // searchView is assigned in onCreate, which runs before the menu is created, so it is set
        // by this point.
        searchView.setMenuItem(item);
        return true;
    }

}
