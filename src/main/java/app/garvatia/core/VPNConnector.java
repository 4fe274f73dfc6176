package app.garvatia.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.infradead.libopenconnect.LibOpenConnect;

// Binds OpenVpnService and calls onUpdate on the main thread: once bound, at each change of state and,
// for an activity, each second while connected with fresh byte counts.
public abstract class VPNConnector {
    public OpenVpnService service;
    public LibOpenConnect.VPNStats newStats = new LibOpenConnect.VPNStats();
    public LibOpenConnect.VPNStats deltaStats = new LibOpenConnect.VPNStats();
    private final Context mContext;
    private final boolean mIsActivity;
    private boolean mUnbound;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Added to the service's listeners; setState posts it to the main thread.
     */
    private final Runnable mUpdate = () -> onUpdate(service);
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            LibOpenConnect.VPNStats stats = service.getStats();
            // Bytes since the previous tick, one second earlier. Clamped at 0 when a new
            // connection's counters start below the old ones.
            deltaStats.txBytes = Math.max(0, stats.txBytes - newStats.txBytes);
            deltaStats.rxBytes = Math.max(0, stats.rxBytes - newStats.rxBytes);
            newStats = stats;
            // Counts are refreshed on every tick, but onUpdate runs only while connected (5).
            if (service.getConnectionState() == 5) onUpdate(service);
            mHandler.postDelayed(this, 1000);
        }
    };
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // After unbind, a late connection must not add a listener or start the tick.
            if (mUnbound) return;
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.listeners.add(mUpdate);
            onUpdate(service);
            // Only activities tick. A connector made with false gets only state changes.
            if (mIsActivity) mHandler.postDelayed(mTick, 1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        mIsActivity = isActivity;
        // The service arrives later, through mConnection, so service stays null until then.
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        // Also stops the tick. Only a new onServiceConnected starts it again.
        mHandler.removeCallbacks(mTick);
        if (service != null) service.stopActiveDialog();
    }

    // Once only: the activity also unbinds a connector that its onPause has unbound already.
    // A connection that arrives after that is ignored, as Android drops it.
    public void unbind() {
        if (mUnbound) return;
        mUnbound = true;
        mHandler.removeCallbacks(mTick);
        // Removed so the service stops calling onUpdate on this connector.
        if (service != null) service.listeners.remove(mUpdate);
        mContext.unbindService(mConnection);
    }
}
