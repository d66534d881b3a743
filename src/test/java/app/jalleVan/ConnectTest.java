/*
 * Drives the main screen through connecting, traffic display, the notification, disconnecting,
 * cancelling, a refused login and input checks, plus the byte formatter. Most tests reach the
 * connected state through connected(): it grants the phone permission, launches, dials as alice
 * and waits for the Connected label. Tests then check the service's state code alongside what is
 * on screen.
 */
package app.jalleVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import app.jalleVan.core.OpenVpnService;
import app.jalleVan.core.ProfileManager;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConnectTest extends ProviderTest {

    private MainActivity connected() {
        allowPhone();
        MainActivity activity = launch();
        connect(activity, "alice", "secret");
        waitFor(() -> text(activity, R.id.txtInfo).equals("Connected"));
        return activity;
    }

    private static String latestDialogMessage() {
        // Gives null while no alert has been shown, so waitFor keeps polling until one appears.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void connectReachesConnectedAndReusesTheServersProfile() {
        MainActivity activity = connected();
        // 5 is the service's connected state.
        assertEquals(5, service.getConnectionState());
        assertEquals("DISCONNECT", text(activity, R.id.buttonLogin));
        // A successful connect saves the user name under un_key.
        assertEquals("alice", prefs.getString(app.getString(R.string.un_key), null));

        // The same server asked for again must reuse its profile, not create a second one. The
        // profile's UUID is passed to the next activity under the package-qualified extra.
        activity.handleNewVPNEntry("127.0.0.1");
        assertEquals(1, ProfileManager.getProfiles().size());
        String uuid = ProfileManager.getProfiles().iterator().next().getUUID().toString();
        assertEquals(uuid, shadowOf(activity).getNextStartedActivity().getStringExtra("app.jalleVan.UUID"));
    }

    @Test
    public void passwordWithSlashAndQuestionMarkReachesTheProviderWhole() {
        // The password holds characters with meaning in URLs, so it reaches the provider intact
        // only if each path part is encoded. The account runs out nine days from today, hence "9
        // days".
        provider.accounts.put("bob", new String[]{"a/b?c#d%", LocalDate.now().plusDays(9).toString()});
        allowPhone();
        MainActivity activity = launch();
        connect(activity, "bob", "a/b?c#d%");
        waitFor(() -> text(activity, R.id.contentDuration).equals("9 days"));
        assertEquals("bob", prefs.getString(app.getString(R.string.un_key), null));
    }

    @Test
    public void trafficShowsRateAndTotalEachSecond() {
        MainActivity activity = connected();
        // a keep-alive a second ("PING", "PONG") gives a rate each way
        String shown = "[1-9]\\d* B/s \\(\\d+ B total\\)";
        // The rate must be at least 1 B/s (first digit 1 to 9) and the total any byte count, in
        // the form humanReadableByteCount prints below 1024.
        waitFor(() -> text(activity, R.id.tx).matches(shown) && text(activity, R.id.rx).matches(shown));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rxtx).getVisibility());
    }

    @Test
    public void notificationKeptWhileConnected() {
        MainActivity activity = connected();
        // Finds the ForegroundService start among the recorded starts and runs it, so its
        // notification can be checked.
        Intent start = startedService(i -> i.getComponent().getClassName().equals(ForegroundService.class.getName()));
        Service foreground = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(foreground).getLastForegroundNotification());

        // Disconnecting must stop a service; waitFor passes once any stop is recorded.
        activity.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> shadowOf(app).getNextStoppedService());
    }

    @Test
    public void disconnectGoesBackToDisconnected() {
        MainActivity activity = connected();
        activity.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> text(activity, R.id.txtInfo).equals("Disconnected"));
        // 6 is the disconnected state.
        assertEquals(6, service.getConnectionState());
        assertEquals("C O N N E C T", text(activity, R.id.buttonLogin));
    }

    @Test
    public void cancelWhileDiallingStopsTheDial() {
        allowPhone();
        MainActivity activity = launch();
        connect(activity, "alice", "secret");
        // Cancel is tapped right after the dial starts, before it can reach connected.
        activity.findViewById(R.id.btnConCancel).performClick();
        waitFor(() -> service.getConnectionState() == 6);
        assertEquals("Cancel", text(activity, R.id.txtInfo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnConCancel).getVisibility());
    }

    @Test
    public void gatewayRefusalIsShownAndStateStaysDisconnected() {
        allowPhone();
        MainActivity activity = launch();
        connect(activity, "alice", "wrong");
        // With a wrong password the refusal's message must reach an alert, and the state must stay
        // disconnected.
        waitFor(() -> "Wrong user or password".equals(latestDialogMessage()));
        assertEquals(6, service.getConnectionState());
    }

    @Test
    public void emptyPasswordOrMissingPermissionDialsNothing() {
        MainActivity activity = launch();
        // Without READ_PHONE_STATE, tapping connect requests the permission instead of dialling.
        activity.findViewById(R.id.buttonLogin).performClick();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        allowPhone();
        // Waits for a server to be chosen, so the empty password is the only thing missing.
        waitFor(() -> prefs.getString("selected_ip", null));
        ((android.widget.TextView) activity.findViewById(R.id.userText)).setText("alice");
        activity.findViewById(R.id.buttonLogin).performClick();
        assertEquals("Incorrect user or password or server", latestDialogMessage());
        // No consent activity was started, so nothing was dialled.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedRetrofitCallShowsDialingFailed() {
        MainActivity activity = launch();
        // Calls the failure callback directly; the exception's message is appended to the dialog
        // text.
        activity.onFailure(null, new IOException("timeout"));
        assertEquals("Dialing failed", text(activity, R.id.txtInfo));
        assertEquals("Network error. Please try again. timeout", latestDialogMessage());
    }

    @Test
    public void byteCountsUseUnitsUpToGigabytes() {
        // Below 1024 bytes no decimal is printed; 1024 gives 1.0 KB with the rate suffix; 1572864
        // gives 1.5 MB; 2^41 is capped at the GB unit as 2048.0 GB.
        assertEquals("1023 B", OpenVpnService.humanReadableByteCount(1023, false));
        assertEquals("1.0 KB/s", OpenVpnService.humanReadableByteCount(1024, true));
        assertEquals("1.5 MB", OpenVpnService.humanReadableByteCount(1572864, false));
        assertEquals("2048.0 GB", OpenVpnService.humanReadableByteCount(2L << 40, false));
    }
}
