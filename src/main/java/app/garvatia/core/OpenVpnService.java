/*
 * Runs one VPN connection at a time through LibOpenConnect and announces state changes to
 * listeners on the main thread. A start request loads the profile named by its UUID extra, then
 * either connects at once with the credentials in Application or marks a prompt pending for
 * startActiveDialog. connect does the blocking handshake and main loop on a new thread. engine
 * names the connection that still owns the service, so a thread whose connection was stopped or
 * replaced changes nothing.
 */
package app.garvatia.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.garvatia.Application;
import app.garvatia.VpnProfile;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.infradead.libopenconnect.LibOpenConnect;

// Connection states: 1 connecting, 3 waiting for the user's credentials, 5 connected, 6 disconnected.
public class OpenVpnService extends VpnService {
    public String responseVPNServerString;
    public Date startTime;
    private volatile int connectionState = 6;
    /**
     * engine is cleared on stop or end, while lastEngine keeps the latest connection so getStats
     * can still report its counts afterwards.
     */
    private volatile LibOpenConnect engine, lastEngine;
    private VpnProfile profile;
    private boolean promptPending;
    private AlertDialog activeDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with the system's VpnService action goes to VpnService's own handling; any other
        // bind, such as VPNConnector's, gets the local binder that hands out this instance.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a missing extra or an unknown UUID yields null, and the start request is
        // then ignored.
        VpnProfile started = ProfileManager.get(intent == null ? null : intent.getStringExtra(getPackageName() + ".UUID"));
        if (started != null) {
            profile = started;
            if (Application.User == null || Application.Pass == null) {
                promptPending = true;
                setState(3);
            } else {
                connect(Application.User, Application.Pass);
            }
        }
        return START_NOT_STICKY;
    }

    private void connect(String user, String pass) {
        LibOpenConnect conn = new LibOpenConnect();
        // Set before the thread starts, so a stopVPN or a later connect that replaces engine makes
        // this thread's ownership checks fail.
        engine = lastEngine = conn;
        responseVPNServerString = null;
        setState(1);
        int colon = profile.mName.lastIndexOf(':');
        String host = profile.mName.substring(0, colon);
        int port = Integer.parseInt(profile.mName.substring(colon + 1));
        new Thread(() -> {
            String error = conn.connect(host, port, user, pass);
            // This is the same lock stopVPN holds, so a stop cannot fall between the ownership
            // check and the state change.
            synchronized (OpenVpnService.this) {
                if (engine != conn) return;
                if (error != null) {
                    responseVPNServerString = error;
                    engine = null;
                    setState(6);
                    return;
                }
                startTime = new Date();
                setState(5);
            }
            // The main loop runs outside the lock, so stopVPN is not kept waiting while it runs.
            conn.mainloop();
            synchronized (OpenVpnService.this) {
                // Reports the end only if no stop or new connect has taken over; a stop has
                // already set state 6 itself.
                if (engine == conn) {
                    engine = null;
                    setState(6);
                }
            }
        }).start();
    }

    public synchronized void stopVPN() {
        promptPending = false;
        stopActiveDialog();
        LibOpenConnect conn = engine;
        engine = null;
        if (conn != null) conn.disconnect();
        setState(6);
    }

    private void setState(int state) {
        connectionState = state;
        // Listeners run later on the main thread, so each one sees connectionState as it is by
        // then, which may be newer than the state that posted the update.
        handler.post(() -> {
            for (Runnable listener : listeners) listener.run();
        });
    }

    public int getConnectionState() {
        return connectionState;
    }

    // The byte counts of the current or last connection.
    public LibOpenConnect.VPNStats getStats() {
        LibOpenConnect conn = lastEngine;
        return conn == null ? new LibOpenConnect.VPNStats() : conn.getStats();
    }

    // Shows the pending prompt for username and password on the activity.
    public void startActiveDialog(Activity activity) {
        // Repeated calls show at most one dialog, and none unless a start is waiting for
        // credentials.
        if (!promptPending || activeDialog != null) return;
        EditText user = new EditText(activity), pass = new EditText(activity);
        user.setHint("Username");
        pass.setHint("Password");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(user);
        form.addView(pass);
        activeDialog = new AlertDialog.Builder(activity).setTitle(profile.mName).setView(form).setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    promptPending = false;
                    activeDialog = null;
                    connect(user.getText().toString(), pass.getText().toString());
                })
                .setNegativeButton("Cancel", (dialog, which) -> stopVPN())
                .show();
    }

    // Takes the prompt off the screen; it stays pending.
    public void stopActiveDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    public static String humanReadableByteCount(long bytes, boolean speed) {
        String unit = speed ? "/s" : "";
        if (bytes < 1024) return bytes + " B" + unit;
        // The exponent counts whole steps of 1024: 1536 gives exp 1 and "1.5 KB", 3145728 gives
        // exp 2 and "3.0 MB"; with speed true, "/s" is added.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), unit);
    }

    // The time since startMillis as h:mm:ss.
    public static String formatElapsedTime(long startMillis) {
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        // For example, 3725 seconds gives "1:02:05".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
