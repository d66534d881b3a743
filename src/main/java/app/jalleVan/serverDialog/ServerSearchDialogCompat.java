/*
 * Shows a searchable list of servers. The adapter holds labels and a parallel list holds the
 * matching items in the same order, so a clicked position maps back to its item. Each text change
 * rebuilds both from the full list by case-insensitive substring match on the label. The optional
 * Filter also receives the raw text.
 */
package app.jalleVan.serverDialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import app.jalleVan.R;
import app.jalleVan.serverDialog.model.ServerListModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A dialog listing the servers' labels; typing narrows the list to the labels that contain the text.
 * A given filter is handed the text as well.
 */
public class ServerSearchDialogCompat<T extends ServerListModel> extends Dialog {

    public ServerSearchDialogCompat(Context context, String title, String searchHint, Filter filter,
                                    ArrayList<T> items, SearchResultListener<T> listener) {
        super(context);
        setContentView(R.layout.server_search_dialog);
        ((TextView) findViewById(R.id.title)).setText(title);
        EditText search = findViewById(R.id.search);
        search.setHint(searchHint);

        // shown and the adapter must change together, so that row i of the adapter is item i of
        // shown.
        List<T> shown = new ArrayList<>(items);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.items);
        list.setAdapter(adapter);
        // position counts within the narrowed list, not within the original items.
        list.setOnItemClickListener((parent, view, position, id) -> listener.onSelected(this, shown.get(position), position));

        TextWatcher narrow = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Locale.ROOT keeps lowercasing independent of the device language. Empty text
                // matches every label, and "pari" matches only "France Paris".
                String text = s.toString().toLowerCase(Locale.ROOT);
                shown.clear();
                adapter.clear();
                for (T item : items) {
                    if (item.getmLabel().toLowerCase(Locale.ROOT).contains(text)) {
                        shown.add(item);
                        adapter.add(item.getmLabel());
                    }
                }
                if (filter != null) filter.filter(s);
            }
        };
        search.addTextChangedListener(narrow);
        // Called once by hand to fill the list before any typing, since the watcher fires only on
        // changes.
        narrow.afterTextChanged(search.getText());
    }
}
