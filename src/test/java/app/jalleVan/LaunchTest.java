/*
 * Checks start-up. The version is shown and saved credentials are restored. The server list is
 * fetched and one server is chosen and saved with its flag. The user field drops spaces and tabs
 * as they are typed, and the protocol spinner's choice is saved and restored. A separate test
 * checks that McryptData decrypts a known ciphertext.
 */
package app.jalleVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;

public class LaunchTest extends ProviderTest {

    @Test
    public void launchFetchesListChoosesServerAndRestoresSavedInput() {
        prefs.edit().putString(app.getString(R.string.un_key), "alice").putString(app.getString(R.string.p_key), "secret").commit();
        MainActivity activity = launch();
        assertEquals("V1.3", text(activity, R.id.txtVersion));
        assertEquals("alice", text(activity, R.id.userText));
        assertEquals("secret", text(activity, R.id.passText));

        // Which server gets chosen is not fixed, so any of the three listed labels passes; all of
        // them point at 127.0.0.1.
        String label = waitFor(() -> prefs.getString("selected_label", null));
        assertTrue(Arrays.asList("Germany Frankfurt", "France Paris", "USA New York").contains(label));
        assertEquals(label, text(activity, R.id.serverName));
        assertEquals("127.0.0.1", prefs.getString("selected_ip", null));
        // its flag ships under the name looked up (Robolectric, unlike Android, reads no leading '@' in that name)
        assertNotEquals(0, app.getResources().getIdentifier(prefs.getString("selected_img", null), "drawable", app.getPackageName()));

        EditText user = activity.findViewById(R.id.userText);
        user.setText("");
        // Characters are appended one by one so each passes through the field's input handling;
        // the space and the tab are dropped.
        for (char c : "al ice\t".toCharArray()) user.getText().append(c);
        assertEquals("alice", user.getText().toString());

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        waitFor(() -> prefs.getInt("api_type", 0) == 1);
        // A fresh launch must show the saved spinner position.
        assertEquals(1, ((Spinner) launch().findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void mcryptDataDecryptsAndDropsZeroPadding() throws Exception {
        // {"data":[]} zero-padded, AES-128-ECB with the app's key (openssl enc -aes-128-ecb -nopad)
        assertEquals("{\"data\":[]}", new McryptData(ConfigAPI.SECRET_KEY).decrypt(HEX));
    }

    /**
     * 32 hex digits, one AES block of 16 bytes.
     */
    private static final String HEX = "8eedca3e3b1750d9cc917727300bb41e";
}
