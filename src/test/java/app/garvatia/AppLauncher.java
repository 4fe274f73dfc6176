/*
 * Gives the tests a started app and a way to drive it. startApp resets static session values,
 * fakes the permission and IMEI, builds one OpenVpnService, registers its binder for binding and
 * sets up MainActivity. pump advances the main looper in 50 ms steps, plays
 * GrantPermissionsActivity with consent granted and feeds started-service intents to that same
 * service, until its condition holds or 20 seconds pass.
 */
package app.garvatia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import app.garvatia.api.GrantPermissionsActivity;
import app.garvatia.core.OpenVpnService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

// Starts the app under Robolectric, its host here, and plays only the phone's part: READ_PHONE_STATE and an
// IMEI, the OpenVpnService that the app binds and starts, and the activity that the app starts.
// Run by the README's start command; the tests use its helpers.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    static OpenVpnService service;
    static Intent grantIntent;

    static MainActivity startApp() {
        // Statics can carry over from an earlier test; credentials left behind would make the
        // service connect without showing the prompt.
        Application.User = Application.Pass = null;
        PropertiesSession.setUserExpiryDate(null);
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        // The system never starts this service, so pump hands started-service intents to it
        // directly.
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Runs the main looper in step with the clock and hands on what the app starts, until done.
    static void pump(BooleanSupplier done) throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The deadline is 20 seconds of real time; each round sleeps 50 ms so that HTTP and
        // connection threads can run, then moves the looper clock on by the same amount.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && GrantPermissionsActivity.class.getName().equals(started.getComponent().getClassName())) {
                grantIntent = started;
                GrantPermissionsActivity grant = Robolectric.buildActivity(GrantPermissionsActivity.class, started).setup().get();
                Intent consent = shadowOf(grant).getNextStartedActivity();
                // When prepare asked for consent, acceptance is simulated so that
                // GrantPermissionsActivity goes on to start the service.
                if (consent != null) shadowOf(grant).receiveResult(consent, Activity.RESULT_OK, null);
            }
            Intent startedService = shadowOf(app).getNextStartedService();
            // onStartCommand is what makes the service load the profile and then connect or
            // prompt.
            if (startedService != null) service.onStartCommand(startedService, 0, 1);
        }
    }

    static void logIn(MainActivity activity, String user, String pass) {
        ((TextView) activity.findViewById(R.id.txtUserName)).setText(user);
        ((TextView) activity.findViewById(R.id.txtPassword)).setText(pass);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start(18081, 18082, 18083, 18084);
        try {
            MainActivity activity = startApp();
            // More than one entry means a list from StandInServer has replaced the single built-in
            // server.
            pump(() -> activity.serverListArray.size() > 1);
            // The system properties user and pass are optional; without them, only the login form
            // state is reported.
            String user = System.getProperty("user"), pass = System.getProperty("pass");
            if (user != null) {
                logIn(activity, user, pass);
                // Waits until the service is connected and the duration text ends in "days", or
                // until the service reports an error.
                pump(() -> service.getConnectionState() == 5 && text(activity, R.id.contentDuration).endsWith("days")
                        || service.responseVPNServerString != null);
                // Two seconds of real time and one second of looper time let the per-second update
                // fill in uptime and byte counts before they are printed.
                Thread.sleep(2000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            System.out.println("Form: " + (shown(activity, R.id.lytLoginFrom) ? "login"
                    : shown(activity, R.id.lytConnectedFrom) ? "connected" : "connecting"));
            System.out.println(text(activity, R.id.txtVersion));
            System.out.println("Servers loaded: " + activity.serverListArray.size());
            if (shown(activity, R.id.lytConnectedFrom)) {
                System.out.println("Account: " + text(activity, R.id.contentDuration) + "; uptime "
                        + text(activity, R.id.uptime) + "; sent " + text(activity, R.id.tx) + "; received " + text(activity, R.id.rx));
            }
            System.out.println("Last Toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
