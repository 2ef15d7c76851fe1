// Small replacement for the MaterialSearchView library, which is not served here.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A search bar (text field and close button) over a list of the suggestions that contain the typed text. */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private final EditText input;
    private final ListView list;
    private final List<String> shown = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private String[] suggestions = new String[0];
    private OnQueryTextListener listener;
    private boolean open;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint("Search");
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter();
                if (listener != null) listener.onQueryTextChange(s.toString());
            }
        });
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (listener == null || !listener.onQueryTextSubmit(input.getText().toString())) closeSearch();
            return true;
        });
        // The ✕ button closes the whole search in this stub, whereas in the library the back arrow
        // closes it and the ✕ button only clears the typed text.
        Button close = new Button(context);
        close.setText("✕");
        close.setContentDescription("Close");
        close.setOnClickListener(v -> closeSearch());
        bar.addView(input, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(close);
        box.addView(bar);
        int rowId = getResources().getIdentifier("suggestion_text", "id", context.getPackageName());
        adapter = new ArrayAdapter<String>(context, 0, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView != null ? (TextView) convertView : new TextView(getContext());
                row.setId(rowId);
                row.setPadding(32, 24, 32, 24);
                row.setText(getItem(position));
                return row;
            }
        };
        list = new ListView(context);
        list.setAdapter(adapter);
        box.addView(list);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    private void filter() {
        String q = input.getText().toString().toLowerCase();
        shown.clear();
        for (String s : suggestions) {
            if (s != null && s.toLowerCase().contains(q)) shown.add(s);
        }
        adapter.notifyDataSetChanged();
    }

    public void setSuggestions(String[] suggestions) {
        this.suggestions = suggestions == null ? new String[0] : suggestions;
        filter();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    /** The menu item opens the search. */
    public void setMenuItem(MenuItem item) {
        item.setOnMenuItemClickListener(i -> {
            showSearch();
            return true;
        });
    }

    /**
     * The bar appears at once in this stub, with none of the reveal or fade animation that the
     * library's showSearch() plays.
     */
    public void showSearch() {
        open = true;
        input.setText("");
        setVisibility(VISIBLE);
        input.requestFocus();
    }

    public void closeSearch() {
        if (!open) return;
        open = false;
        input.setText("");
        setVisibility(GONE);
    }

    public boolean isSearchOpen() {
        return open;
    }
}
