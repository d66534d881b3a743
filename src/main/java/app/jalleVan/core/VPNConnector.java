/*
 * On construction, binds to OpenVpnService. Once bound, it installs itself as the service's single
 * state listener and, if tick is set, starts a one-second poll of the stats that reschedules
 * itself. Each tick subtracts the previous totals from the fresh ones, so the first delta equals
 * the totals. unbind stops the poll, removes the listener only if it is still this connector's,
 * and unbinds.
 */
package app.jalleVan.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Binds to OpenVpnService and calls onUpdate on the main thread at each state change and, when asked for,
 * once a second with the traffic: newStats holds the totals, deltaStats the change since the last tick.
 */
public abstract class VPNConnector {

    public OpenVpnService service;
    public OpenVpnService.Stats newStats = new OpenVpnService.Stats();
    public OpenVpnService.Stats deltaStats = new OpenVpnService.Stats();

    private final Context mContext;
    private final boolean mTick;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStateChange = () -> {
        if (service != null) onUpdate(service);
    };
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            OpenVpnService.Stats stats = service.getStats();
            // Totals going from 1000 to 1600 transmitted bytes between ticks give a delta of 600,
            // the bytes sent in that second.
            deltaStats.txBytes = stats.txBytes - newStats.txBytes;
            deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
            newStats = stats;
            onUpdate(service);
            mHandler.postDelayed(this, 1000);
        }
    };
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            // Replaces any earlier connector's listener, since the service holds only one.
            service.onStateChange = mStateChange;
            if (mTick) {
                // The first tick runs at once: it calls onUpdate and schedules the next tick.
                mTicker.run();
            } else {
                mStateChange.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stop();
            service = null;
        }
    };

    public VPNConnector(Context context, boolean tick) {
        mContext = context;
        mTick = tick;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stop() {
        mHandler.removeCallbacks(mTicker);
    }

    public void stopActiveDialog() {
        if (service != null) service.stopActiveDialog(mContext);
    }

    public void unbind() {
        stop();
        // Another connector may have replaced the listener since; in that case it is left alone.
        if (service != null && service.onStateChange == mStateChange) service.onStateChange = null;
        mContext.unbindService(mConnection);
    }
}
