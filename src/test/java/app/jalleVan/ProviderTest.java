/*
 * Base for the app tests. Before each test it clears the logged-in account and starts StubProvider
 * from the stubs folder, with alice valid for thirty more days. It also creates an OpenVpnService
 * that every bind to that service receives. Tests drive the UI, then use connect to answer the
 * consent screen and hand the service its start intent themselves. waitFor lets background threads
 * and the main looper advance together. After each test the VPN is stopped and the provider shut
 * down.
 */
package app.jalleVan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;


import app.jalleVan.api.GrantPermissionsActivity;
import app.jalleVan.core.OpenVpnService;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.StubProvider;

/** Runs the app against the stand-in provider, with the host's parts (binder, consent, phone) done here. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProviderTest {

    protected final Application app = (Application) RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    protected StubProvider provider;
    protected OpenVpnService service;

    @Before
    public void startProvider() throws Exception {
        // The static account outlives a test, so it is cleared to keep tests independent.
        Application.User = null;
        Application.Pass = null;
        provider = new StubProvider(Paths.get("stubs"));
        provider.accounts.put("alice", new String[]{"secret", LocalDate.now().plusDays(30).toString()});
        provider.start();
        // Created once and returned by every bind, so tests, activities and connectors share one
        // service instance.
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
    }

    @After
    public void stopProvider() throws Exception {
        service.stopVPN();
        // provider is null when the test has already stopped it.
        if (provider != null) provider.stop();
    }

    /** Runs the main looper, its clock too, until the value is there; fails after ten seconds. */
    protected static <T> T waitFor(Supplier<T> value) {
        // Each round idles the looper's clock 20 ms and sleeps 20 ms, so one-second tickers fire
        // while the loop waits. 500 rounds give up after about ten seconds of looper time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            // Both null and Boolean.FALSE mean "not yet", so the supplier may return either a
            // value or a condition.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void allowPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Sets a device id on the telephony service so that reading it succeeds.
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
    }

    /** Types the account and taps connect, then plays the host: the consent given, the service started. */
    protected void connect(MainActivity activity, String user, String pass) {
        // A server must be chosen before connect can go ahead.
        waitFor(() -> prefs.getString("selected_ip", null));
        ((TextView) activity.findViewById(R.id.userText)).setText(user);
        ((TextView) activity.findViewById(R.id.passText)).setText(pass);
        activity.findViewById(R.id.buttonLogin).performClick();
        // The activity started is GrantPermissionsActivity, carrying the profile UUID.
        Intent grant = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        GrantPermissionsActivity consent = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).setup().get();
        // Answers the system consent request with RESULT_OK, so GrantPermissionsActivity starts
        // OpenVpnService.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Robolectric does not run started services, so the recorded start intent is passed to the
        // shared service by hand.
        service.onStartCommand(startedService(i -> i.hasExtra("app.jalleVan.UUID")), 0, 1);
    }

    /** The next service start that matches; binding to a service is recorded as a start too. */
    protected Intent startedService(Predicate<Intent> match) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            // Running out of recorded starts fails the test instead of looping forever.
            assertNotNull(intent);
        } while (!match.test(intent));
        return intent;
    }
}
