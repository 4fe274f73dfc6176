package app.garvatia;

import static app.garvatia.AppLauncher.grantIntent;
import static app.garvatia.AppLauncher.logIn;
import static app.garvatia.AppLauncher.pump;
import static app.garvatia.AppLauncher.service;
import static app.garvatia.AppLauncher.shown;
import static app.garvatia.AppLauncher.startApp;
import static app.garvatia.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import app.garvatia.core.ProfileManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(18081, 18082, 18083, 18084);
        activity = startApp();
    }

    @After
    public void stop() {
        // The VPN is stopped before the server closes its HTTP servers, its gateway sockets and
        // every client socket it accepted.
        service.stopVPN();
        server.stop();
    }

    @Test
    public void validAccountConnectsAndShowsTraffic() throws Exception {
        logIn(activity, "demo", "demo123");
        pump(() -> shown(activity, R.id.lytConnectedFrom) && text(activity, R.id.contentDuration).endsWith(" days"));
        String uuid = grantIntent.getStringExtra("app.garvatia.UUID");
        assertEquals(uuid, ProfileManager.getProfiles().get(0).getUUID().toString());
        assertEquals(5, service.getConnectionState());
        // At least one second of real time passes and the main looper's clock is moved on by one
        // second, so the uptime must read between 1 and 9 seconds.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(activity, R.id.rx).matches("\\d+ B/s, total [1-9]\\d* B"));
        assertTrue(text(activity, R.id.uptime).matches("0:00:0[1-9]"));
        // The days come from the expiry date of the account in accounts.txt counted from today, so
        // this holds only while that date is in the future.
        assertTrue(Integer.parseInt(text(activity, R.id.contentDuration).split(" ")[0]) > 0);
    }

    @Test
    public void aPasswordWithReservedCharactersReachesTheServerWhole() throws Exception {
        logIn(activity, "reserved", "p#ss/w?rd");
        pump(() -> shown(activity, R.id.lytConnectedFrom) && text(activity, R.id.contentDuration).endsWith(" days"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedLoginsEndOnTheLoginForm() throws Exception {
        logIn(activity, "demo", "a b");
        logIn(activity, "demo", "");
        // The main looper runs its pending tasks so that the toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Incorrect user or password", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ProfileManager.getProfiles().size());

        logIn(activity, "demo", "wrong");
        pump(() -> service.responseVPNServerString != null && shown(activity, R.id.lytLoginFrom));
        assertEquals(6, service.getConnectionState());
        assertEquals("Unknown user or wrong password", service.responseVPNServerString);
        assertEquals(service.responseVPNServerString, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectBringsBackTheLoginForm() throws Exception {
        logIn(activity, "demo", "demo123");
        pump(() -> shown(activity, R.id.lytConnectedFrom));
        activity.findViewById(R.id.btnDisconnect).performClick();
        pump(() -> shown(activity, R.id.lytLoginFrom));
        assertEquals(6, service.getConnectionState());
        // After a disconnect by the user, the response string stays null, unlike after a refused
        // login.
        assertNull(service.responseVPNServerString);
    }

    @Test
    public void theSameServerKeepsItsProfile() {
        activity.handleNewVPNEntry("127.0.0.1:18090");
        // The leading space must not create a second profile for the same address.
        activity.handleNewVPNEntry(" 127.0.0.1:18090");
        assertEquals(1, ProfileManager.getProfiles().size());
    }

    @Test
    public void withoutCredentialsTheServicePromptsForThem() throws Exception {
        String uuid = ProfileManager.create("127.0.0.1:18090").getUUID().toString();
        // This profile has no stored credentials, so starting the service with its UUID has to
        // open a dialog that asks for them.
        service.onStartCommand(new Intent().putExtra("app.garvatia.UUID", uuid), 0, 1);
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(3, service.getConnectionState());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog form holds the user field at child 0 and the password field at child 1.
        ViewGroup form = (ViewGroup) shadowOf(prompt).getView();
        ((EditText) form.getChildAt(0)).setText("demo");
        ((EditText) form.getChildAt(1)).setText("demo123");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(() -> service.getConnectionState() == 5 && shown(activity, R.id.lytConnectedFrom));
    }
}
