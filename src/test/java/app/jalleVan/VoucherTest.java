/*
 * Checks the account's remaining days and vouchers. With a user logged in, launch shows the
 * duration and saves it. A voucher adds its days once and is refused the second time.
 */
package app.jalleVan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class VoucherTest extends ProviderTest {

    /**
     * Opens the voucher dialog, which must come prefilled with the user, and enters the code. It
     * waits for a new alert and returns that alert's title and message.
     */
    private String applyVoucher(MainActivity activity, String code) {
        activity.findViewById(R.id.btnVoucher).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alice", ((EditText) dialog.findViewById(R.id.EditText1)).getText().toString());
        ((EditText) dialog.findViewById(R.id.EditText2)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer is the latest alert once it is no longer the voucher dialog itself.
        AlertDialog answer = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == dialog ? null : ShadowAlertDialog.getLatestAlertDialog());
        return shadowOf(answer).getTitle() + ": " + shadowOf(answer).getMessage();
    }

    @Test
    public void durationShownAfterLogIn() {
        // Setting the account statics before launch makes the screen fetch the duration.
        Application.User = "alice";
        Application.Pass = "secret";
        MainActivity activity = launch();
        waitFor(() -> text(activity, R.id.contentDuration).equals("30 days"));
        assertEquals("30 days", prefs.getString("prefs_duration", null));
    }

    @Test
    public void voucherAddsItsDaysOnceAndIsRefusedAgain() {
        Application.User = "alice";
        Application.Pass = "secret";
        MainActivity activity = launch();
        assertEquals("Success: 30 days added", applyVoucher(activity, "WELCOME30"));
        // Fetches the duration again: the first 30 days plus the voucher's 30 give 60.
        activity.startDateEndDateJSON("alice", "secret");
        waitFor(() -> text(activity, R.id.contentDuration).equals("60 days"));

        assertEquals("Error: Unknown user or used voucher code", applyVoucher(activity, "WELCOME30"));
    }
}
