/*
 * Runs at most one connection at a time. A start command with a known profile UUID, while no
 * engine is active, creates a VpnEngine and dials on its own thread. The state goes through 1, 3,
 * 4 and 5, then the thread sends a keep-alive each second. mEngine doubles as the session token:
 * state changes and the keep-alive loop act only while it still holds their engine, so stopVPN
 * ends the loop and silences a stale dial by clearing it. Listeners hear of changes through
 * onStateChange on the main thread.
 */
package app.jalleVan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.jalleVan.Application;
import app.jalleVan.VpnProfile;

import java.net.InetAddress;
import java.util.Locale;

import vpnengine.VpnEngine;

/**
 * Dials the profile's server through the VPN engine on a worker thread and holds the tunnel.
 * States: 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 disconnected.
 */
public class OpenVpnService extends VpnService {

    private static final String TAG = "OpenConnect";

    public static class Stats {
        public long txBytes;
        public long rxBytes;
    }

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 6, disconnected. It is volatile because the dial thread writes it while the main
     * thread reads it.
     */
    private volatile int mConnectionState = 6;
    private volatile VpnEngine mEngine;
    private ParcelFileDescriptor mTun;
    private String mError;
    private AlertDialog mDialog;
    // set by VPNConnector: run on the main thread at each state change
    Runnable onStateChange;

    @Override
    public IBinder onBind(Intent intent) {
        // The system's binds carry SERVICE_INTERFACE and go to VpnService; any other bind, such as
        // VPNConnector's, gets the local binder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        // A start while an engine exists is ignored, so a second tap during a dial cannot open a
        // parallel one.
        if (profile != null && mEngine == null) {
            VpnEngine engine = mEngine = new VpnEngine();
            // The credentials are read here, on the calling thread, so the dial keeps them even if
            // the statics change later.
            String user = Application.User, pass = Application.Pass;
            new Thread(() -> dial(engine, profile.mName, user, pass), TAG).start();
        }
        return START_NOT_STICKY;
    }

    private void dial(VpnEngine engine, String server, String user, String pass) {
        try {
            setState(engine, 1);
            String address = engine.connect(server, user, pass);
            setState(engine, 3);
            setState(engine, 4);
            mTun = new Builder().setSession(server)
                    .addAddress(InetAddress.getByName(address), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
            setState(engine, 5);
            // Ends once stopVPN clears mEngine or another engine replaces it.
            while (mEngine == engine) {
                Thread.sleep(1000);
                engine.keepAlive();
            }
        } catch (Exception e) {
            // An exception after this engine was stopped or replaced stays silent; only a failure
            // of the current dial is logged, kept for startActiveDialog and torn down.
            if (mEngine == engine) {
                Log.i(TAG, "dial: " + e.getMessage());
                mError = e.getMessage();
                stopVPN();
            }
        } finally {
            // Runs on every exit, including after stopVPN has already disconnected this engine.
            engine.disconnect();
        }
    }

    private synchronized void setState(VpnEngine engine, int state) {
        // Drops updates from an engine that is no longer current.
        if (mEngine != engine) return;
        mConnectionState = state;
        Runnable listener = onStateChange;
        // Only the Runnable is posted, and the listener reads the state when it runs. Quick
        // successive changes may therefore all show as the latest one.
        if (listener != null) mMainHandler.post(listener);
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public Stats getStats() {
        Stats stats = new Stats();
        VpnEngine engine = mEngine;
        if (engine != null) {
            stats.txBytes = engine.txBytes;
            stats.rxBytes = engine.rxBytes;
        }
        return stats;
    }

    public synchronized void stopVPN() {
        VpnEngine engine = mEngine;
        // With no engine there is nothing to stop, so repeated calls return here.
        if (engine == null) return;
        engine.disconnect();
        try {
            if (mTun != null) mTun.close();
        } catch (Exception ignored) {
        }
        mTun = null;
        // 6 is set while mEngine still names this engine, because setState ignores any other
        // engine; clearing mEngine afterwards ends the dial loop.
        setState(engine, 6);
        mEngine = null;
    }

    // Shows why the last connection failed, if it did, in a dialog on that screen
    public void startActiveDialog(Activity activity) {
        // Shows at most one dialog at a time; the error is cleared once shown, so each failure is
        // reported once.
        if (mError == null || mDialog != null) return;
        mDialog = new AlertDialog.Builder(activity).setTitle("Error").setMessage(mError).create();
        mDialog.setOnDismissListener(d -> mDialog = null);
        mError = null;
        mDialog.show();
    }

    public void stopActiveDialog(Context context) {
        // The dismiss listener set in startActiveDialog clears mDialog.
        if (mDialog != null) mDialog.dismiss();
    }

    public static String humanReadableByteCount(long bytes, boolean rate) {
        String unit = rate ? "/s" : "";
        if (bytes < 1024) return bytes + " B" + unit;
        // exp is the power of 1024, capped at 3 so GB is the largest unit. For 1572864, log base
        // 1024 is about 2.06, so exp is 2 and the result is 1.5 MB. For 2^41 it is 4.1, capped to
        // 3, giving 2048.0 GB. Inputs of 1024 or more always give exp of at least 1, so charAt(exp
        // - 1) stays in range.
        int exp = Math.min((int) (Math.log(bytes) / Math.log(1024)), 3);
        return String.format(Locale.US, "%.1f %sB%s", bytes / Math.pow(1024, exp), "KMG".charAt(exp - 1), unit);
    }

    @Override
    public void onDestroy() {
        // Tears down any live tunnel when the system destroys the service.
        stopVPN();
        super.onDestroy();
    }
}
