/*
 * Called with the dialog, the picked item and its position among the items shown.
 */
package app.jalleVan.serverDialog;

import android.content.DialogInterface;

public interface SearchResultListener<T> {
    void onSelected(DialogInterface dialog, T item, int position);
}
