/*
 * Drives MainActivity under Robolectric from the state AppLauncher.startApp leaves. Where a test
 * needs a backend, StandInServer or plain HttpServers listen on the API ports. Tests that touch
 * the network wait with AppLauncher.pump on preference keys or request counts, because the
 * activity's calls complete on other threads.
 */
package app.garvatia;

import static app.garvatia.AppLauncher.pump;
import static app.garvatia.AppLauncher.shown;
import static app.garvatia.AppLauncher.startApp;
import static app.garvatia.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;

import retrofit2.Call;
import retrofit2.Response;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheLoginFormWithTheDefaultServer() {
        MainActivity activity = startApp();
        assertTrue(shown(activity, R.id.lytLoginFrom));
        assertFalse(shown(activity, R.id.lytConnectingFrom) || shown(activity, R.id.lytConnectedFrom));
        assertEquals("Version: 0.0.1", text(activity, R.id.txtVersion));
        assertEquals(1, activity.serverListArray.size());
        assertEquals("127.0.0.1:18090", activity.serverListArray.get(0).getmIp());
        // Only OpenVpnService is registered for binding, so this one connection is the activity's
        // binding to it.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void serverListFallsBackToTheFirstEndpointAndTheDefault() throws Exception {
        MainActivity activity = startApp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Nothing listens on the four ports here; once the count reads 4, the list is still only
        // the built-in one and no backup has been stored.
        pump(() -> prefs.getInt("DYNA_SERVER_LIST_COUNT", 0) == 4);
        assertEquals(1, activity.serverListArray.size());
        assertFalse(prefs.contains("SERVER_LIST_BACKUP"));

        // Only the first endpoint, port 18081, answers, and ConfigAPI's order tries it last.
        StandInServer server = StandInServer.start(18081);
        try {
            activity.multipleServerChecks();
            pump(() -> prefs.contains("SERVER_LIST_BACKUP"));
            assertEquals(2, activity.serverListArray.size());
            assertEquals("http://127.0.0.1:18081/v1/", prefs.getString("CURRENT_SERVER_URL", null));
            assertNotNull(prefs.getString("selected_ip", null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedAccountRequestsTryFourTimesAndAnEmptyDurationIsSkipped() throws Exception {
        MainActivity activity = startApp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        pump(() -> prefs.getInt("DYNA_SERVER_LIST_COUNT", 0) == 4);
        // Handlers run on the servers' own threads, so the shared count is atomic.
        AtomicInteger requests = new AtomicInteger();
        String[] duration = {null};
        List<HttpServer> endpoints = new ArrayList<>();
        for (int port = 18081; port <= 18084; port++) {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", exchange -> {
                requests.incrementAndGet();
                byte[] body = ("{\"data\":[{\"duration\":\"" + duration[0] + "\"}]}").getBytes();
                // While duration is null, every endpoint answers 500, so each account call fails
                // wherever it goes.
                exchange.sendResponseHeaders(duration[0] == null ? 500 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
            endpoints.add(http);
        }
        try {
            Runnable[] calls = {() -> activity.userValidation("demo", "demo123"), () -> activity.userDuration("demo", "demo123")};
            for (Runnable call : calls) {
                requests.set(0);
                call.run();
                // Waits for four requests, then a further second in which any fifth request would
                // be counted; exactly 4 means four attempts and no more.
                pump(() -> requests.get() >= 4);
                long settled = System.nanoTime() + 1_000_000_000L;
                pump(() -> requests.get() > 4 || System.nanoTime() > settled);
                assertEquals(4, requests.get());
            }
            // A 200 answer with an empty duration must take one request, with no retry, and leave
            // the duration text empty.
            duration[0] = "";
            activity.userDuration("demo", "demo123");
            pump(() -> requests.get() == 5);
            long settled = System.nanoTime() + 1_000_000_000L;
            pump(() -> System.nanoTime() > settled);
            assertEquals(5, requests.get());
            assertEquals("", text(activity, R.id.contentDuration));
        } finally {
            endpoints.forEach(http -> http.stop(0));
        }
    }

    @Test
    public void moreMenuExitsOrOpensVpnSettings() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.moreMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);

        // The exit item asks for confirmation; its negative button only closes the dialog.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuExit));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit Garvatia ?", shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.pptpSetting));
        // The other item opens the system's VPN settings screen by its action.
        assertEquals("android.net.vpn.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void eyeShowsAndHidesThePassword() {
        MainActivity activity = startApp();
        ImageView eye = activity.findViewById(R.id.show_pass_btn);
        EditText password = activity.findViewById(R.id.txtPassword);
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        // getCreatedFromResId tells which drawable resource the eye shows after each click.
        assertEquals(R.drawable.hide_password, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.show_password, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedResponsesShowAnErrorDialog() {
        MainActivity activity = startApp();
        Call<String> call = (Call<String>) Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[]{Call.class},
                (proxy, method, args) -> new Request.Builder().url("http://localhost/").build());
        // An HTTP 500 and an empty 200 body both lead to the same response error message.
        activity.onResponse(call, Response.error(500, ResponseBody.create(MediaType.parse("text/plain"), "")));
        assertEquals("Response error. Please try again.", dialogMessage());
        activity.onResponse(call, Response.success(""));
        assertEquals("Response error. Please try again.", dialogMessage());
        activity.onFailure(call, new java.io.IOException("refused"));
        // The exception's message is appended after the network error text.
        assertEquals("Network error. Please try again. refused", dialogMessage());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each dialog is dismissed after its message is read, before the next callback shows its
        // own.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void deviceNameIsCapitalisedManufacturerAndModel() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("samsung sm-g930f");
        // A model that begins with the manufacturer gives the model with each word capitalised;
        // otherwise the capitalised manufacturer is followed by the model as it stands, as the
        // second case shows.
        assertEquals("Samsung Sm-g930f", MainActivity.getDeviceName());
        ShadowBuild.setModel("pixel 7");
        assertEquals("Samsung pixel 7", MainActivity.getDeviceName());
    }
}
