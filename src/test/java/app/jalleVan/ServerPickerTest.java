/*
 * Checks the server picker: the list fetched at launch is searchable, and a pick is saved, shown
 * and closes the dialog. With the provider down, there is nothing to pick.
 */
package app.jalleVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServerPickerTest extends ProviderTest {

    @Test
    public void typingNarrowsTheListAndAPickIsSavedAndShown() {
        MainActivity activity = launch();
        waitFor(() -> prefs.getString("selected_ip", null));
        activity.findViewById(R.id.serverSrcAble).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.items);
        // The provider lists three servers.
        assertEquals(3, items.getAdapter().getCount());
        ((EditText) dialog.findViewById(R.id.search)).setText("pari");
        assertEquals(1, items.getAdapter().getCount());
        // Position 0 of the narrowed list, not of the full one.
        items.performItemClick(null, 0, 0);

        assertEquals("France Paris", prefs.getString("selected_label", null));
        assertEquals("fr", prefs.getString("selected_img", null));
        assertEquals("127.0.0.1", prefs.getString("selected_ip", null));
        assertEquals("France Paris", text(activity, R.id.serverName));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noListAndNoServerSaysNotAvailable() throws Exception {
        // Stopped before launch so no list can be fetched; nulling it keeps stopProvider from
        // stopping it twice.
        provider.stop();
        provider = null;
        MainActivity activity = launch();
        activity.findViewById(R.id.serverSrcAble).performClick();
        assertEquals("server is not available at this time", ShadowToast.getTextOfLatestToast());
    }
}
