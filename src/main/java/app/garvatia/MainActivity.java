/*
 * Runs the app's single login-and-connect screen. On create it picks one random entry from an
 * encrypted default server list, probes the configured API endpoints for a fresh list, and fills
 * serverListArray from the last saved backup. The login button stores the credentials, asks a
 * randomly chosen endpoint to validate them, and starts a VPN to a random server through
 * GrantPermissionsActivity, using a profile named after that server's IP. A VPNConnector made in
 * onStart and onResume calls updateUI on each service update, which switches the login, connecting
 * and connected layouts. Device identifiers gathered at creation are kept in PropertiesSession and
 * sent as headers on every API request.
 */
package app.garvatia;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.garvatia.api.GrantPermissionsActivity;
import app.garvatia.core.OpenVpnService;
import app.garvatia.core.ProfileManager;
import app.garvatia.core.VPNConnector;
import app.garvatia.serverDialog.model.ServerListModel;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as a Retrofit Callback<String>: onResponse and onFailure react only by showing an error
 * dialog and never parse a response body.
 */
public class MainActivity extends AppCompatActivity implements Callback<String> {
    private ConfigAPI configAPI;
    private SharedPreferences prefs;
    public static final String TAG = "OpenConnect";
    /**
     * Written into the saved state bundle under "active_tab" by onSaveInstanceState.
     */
    private int mLastTab;
    /**
     * Filled by serverListInitial, which replaces the reference on each parse. The login button
     * and the success handler of multipleServerChecks each pick a random element from it. The list
     * stays empty until some list decrypts and parses.
     */
    ArrayList<ServerListModel> serverListArray = new ArrayList<>();
    private RelativeLayout btnConnecting, btnDisconnect, buttonLogin, mainLayout;
    private ImageView moreMenu;
    private TextInputEditText txtServer;
    private EditText txtUserName, txtPassword;
    private TextView txtVersion, contentDuration, uptime, txInfo, rxInfo;
    private LinearLayout lytLoginFrom, lytConnectingFrom, lytConnectedFrom;
    private ActionBar mBar;
    private Toast mToastToShow;
    private boolean mTabsActive;
    /**
     * Last state applied to the layouts. Because it starts at 6, a first update that also reports
     * 6 skips the layout switch and leaves the XML's initial visibility. Any other first state
     * triggers the switch.
     */
    private int mConnectionState = 6;
    private boolean serverCheckValidUser = false;
    /**
     * Encrypted one-server list built by defaultServerRand in onCreate. It is used as the fallback
     * when no SERVER_LIST_BACKUP is stored.
     */
    public String serverListEncryptDefault = null;
    private String imeiNumber = null;
    /**
     * Binding to the VPN service. It is replaced in onStart and onResume and unbound in onPause.
     * The click handlers reach the service through it and catch any exception that access raises.
     */
    private VPNConnector mConn;
    /**
     * Failure counters for the retry chains in userValidation and userDuration. Each resets to 0
     * on success, or after as many failures as there are endpoints.
     */
    private int userValidationTries, userDurationTries;

    /**
     * Builds a display name from Build.MANUFACTURER and Build.MODEL and drops the manufacturer
     * when the model already starts with it (a case-sensitive check). For example, maker "acme"
     * with model "X1" gives "Acme X1", and model "acme X1" also gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Uppercases the first letter at the start and the first letter after each whitespace
     * character, and keeps every other character as it is. Null or empty input is returned
     * unchanged. For example, "my phone 2" becomes "My Phone 2". A non-letter does not clear the
     * flag, so "2nd ed" becomes "2Nd Ed".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }
    /**
     * Setup order matters. prefs and configAPI must exist before defaultServerRand and the
     * endpoint probes run. The device identifiers are collected before multipleServerChecks reads
     * them from PropertiesSession for its request headers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        configAPI           = new ConfigAPI();
        // One random entry from the bundled default list, re-encrypted, serves as the fallback
        // server list.
        serverListEncryptDefault = defaultServerRand(configAPI.getDefaultServer());
        moreMenu   = findViewById(R.id.moreMenu);
        // Both results are stored in PropertiesSession rather than used here. The login button
        // refuses to continue when no device identifier was found.
        getUniqueIMEIId(MainActivity.this);
        getWifiMacAddress();
        buttonLogin = findViewById(R.id.buttonLogin);
        btnConnecting = findViewById(R.id.btnConnecting);
        btnDisconnect = findViewById(R.id.btnDisconnect);
        txtVersion = findViewById(R.id.txtVersion);
        mainLayout = findViewById(R.id.mainLayout);
        txtUserName = findViewById(R.id.txtUserName);
        txtPassword = findViewById(R.id.txtPassword);
        lytLoginFrom = findViewById(R.id.lytLoginFrom);
        lytConnectingFrom = findViewById(R.id.lytConnectingFrom);
        lytConnectedFrom = findViewById(R.id.lytConnectedFrom);
        // Rejects any inserted text that contains whitespace. Returning "" drops the whole
        // insertion, so pasting "a b" inserts nothing, while returning null accepts the text as
        // typed.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        txtUserName.setFilters(new InputFilter[]{ filter });

        contentDuration = findViewById(R.id.contentDuration);
        uptime          = findViewById(R.id.uptime);
        txInfo          = findViewById(R.id.tx);
        rxInfo          = findViewById(R.id.rx);

        contentDuration.setText(PropertiesSession.getUserExpiryDate());
        txtVersion.setText("Version: 0.0.1");

        // Keeps an existing CURRENT_SERVER_URL and only seeds it when none is stored. The default
        // argument serverEndpoints[3] is evaluated either way, so the array needs at least four
        // entries.
        prefs.edit().putString("CURRENT_SERVER_URL",prefs.getString("CURRENT_SERVER_URL",configAPI.serverEndpoints[3])).commit();
        // Resets the countdown that multipleServerChecks walks down, so each launch probes
        // endpoints starting from the last index.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length).commit();

        // Runs asynchronously; its success handler later replaces serverListArray and the stored
        // selection.
        multipleServerChecks();
        // This second probe refreshes only the stored backup, and it runs only while an interface
        // named tun0 is up.
        if(checkVPNConnection()) {
            multipleServerChecksForVPNConnected();
        }
        // Fills serverListArray synchronously from the saved backup, or from the random default
        // entry when no backup exists. This gives the login button servers before any probe
        // answers.
        serverListInitial(prefs.getString("SERVER_LIST_BACKUP",serverListEncryptDefault),false,1);

        txtUserName.setText(PropertiesSession.getUserName());
        txtPassword.setText(PropertiesSession.getUserPassword());

        // Guards run in this order: network available, device identifier present, server list
        // non-empty, then credentials non-empty and free of spaces. Each failing guard shows a
        // toast and stops.
        buttonLogin.setOnClickListener(v -> {

            if(!isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(MainActivity.this, "internet connection is not available", Toast.LENGTH_LONG).show();
                return;
            }
            if(PropertiesSession.getImeiUniqueId() == null) {
                Toast.makeText(MainActivity.this, "Device is not supported or permission denied", Toast.LENGTH_LONG).show();
                return;
            }
            String username = txtUserName.getText().toString();
            String password = txtPassword.getText().toString();

            PropertiesSession.setUserName(username);
            PropertiesSession.setUserPassword(password);

            if(serverListArray.size() > 0) {
                Random rand = new Random();
                // Picks the target server uniformly at random. Its IP becomes the VPN profile name
                // in handleNewVPNEntry.
                String rndIP = serverListArray.get(rand.nextInt(serverListArray.size())).getmIp();
                if(!username.contains(" ") && !password.contains(" ") && !password.isEmpty() && !username.isEmpty()) {
                    try {
                        // Only in state 6 does this button start a connection. In any other state
                        // the same button stops the VPN.
                        if (mConn.service.getConnectionState() == 6) {
                            Application.User = username;
                            Application.Pass = password;
                            PropertiesSession.setUserName(username);
                            PropertiesSession.setUserPassword(password);
                            // Credentials end up in three places: the Application statics,
                            // PropertiesSession, and the default preferences under the un_key and
                            // p_key strings.
                            prefs.edit().putString(getString(R.string.un_key), Application.User).commit();
                            prefs.edit().putString(getString(R.string.p_key), Application.Pass).commit();
                            // Validation runs in the background and does not gate the connection.
                            // handleNewVPNEntry starts right away, and a rejected login only
                            // produces a toast with the server's message.
                            userValidation(username, password);
                            handleNewVPNEntry(rndIP);
                        } else {
                            mConn.service.stopVPN();
                        }
                    } catch (Exception e) {
                        // Any exception here, including a service that is not bound yet, is turned
                        // into a "not ready" toast so the user can retry.
                        Log.i(TAG, "onCreate: null Exception");
                        Toast.makeText(MainActivity.this, "VPN service is not ready, please try again", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Incorrect user or password", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MainActivity.this, "Incorrect user or password", Toast.LENGTH_LONG).show();
            }
        });

        // Both the connecting layout and the connected layout offer a stop button. A failure to
        // reach the service is only logged.
        btnConnecting.setOnClickListener(v -> {
            try {
                mConn.service.stopVPN();
            } catch (Exception e){
                Log.i(TAG, "onCreate: "+e.getMessage());
            }
        });
        btnDisconnect.setOnClickListener(v -> {
            try {
                mConn.service.stopVPN();
            } catch (Exception e){
                Log.i(TAG, "onCreate: "+e.getMessage());
            }
        });
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("active_tab", mLastTab);
    }
    /**
     * Bound through ButterKnife.bind in onCreate. It opens the settings popup with icons forced
     * on.
     */
    @OnClick(R.id.moreMenu)
    void powermenu() {
        showPopupMenu(moreMenu, true, R.style.MyPopupOtherStyle);
    }
    /**
     * Called on every service update. While the state is 5, the traffic and uptime fields refresh
     * on each update. The layout switch and the duration request run only when the state differs
     * from the last one recorded, so userDuration fires once per transition into state 5.
     */
    private void updateUI(OpenVpnService service) {
        int connectionState = service.getConnectionState();
        // Any non-null response string held by the service is toasted on this update.
        if(service.responseVPNServerString != null) {
            Toast.makeText(this, service.responseVPNServerString, Toast.LENGTH_LONG).show();
        }
        service.startActiveDialog(this);
        if (connectionState == 5) {
            // Each line shows the change since the previous update and the running total,
            // formatted by humanReadableByteCount with true for the delta and false for the total.
            writeStatusField(txInfo,R.string.tx, getString(R.string.oneway_bytecount, OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false)));
            writeStatusField(rxInfo,R.string.rx, getString(R.string.oneway_bytecount, OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false)));
            writeStatusField(uptime,R.string.uptime, OpenVpnService.formatElapsedTime(service.startTime.getTime()));
        }
        if (mConnectionState != connectionState) {
            if(connectionState == 6) {
                lytLoginFrom.setVisibility(View.VISIBLE);
                lytConnectingFrom.setVisibility(View.GONE);
                lytConnectedFrom.setVisibility(View.GONE);
            } else if(connectionState == 5) {
                // Sends the credentials currently in the text fields, not the stored copies, to
                // look up the account duration.
                userDuration(txtUserName.getText().toString(),txtPassword.getText().toString());
                prefs.edit().putString("server_error_message", null).commit();
                contentDuration.setText(PropertiesSession.getUserExpiryDate());
                lytLoginFrom.setVisibility(View.GONE);
                lytConnectingFrom.setVisibility(View.GONE);
                lytConnectedFrom.setVisibility(View.VISIBLE);
            } else if(connectionState == 1) {
                lytLoginFrom.setVisibility(View.GONE);
                lytConnectingFrom.setVisibility(View.VISIBLE);
                lytConnectedFrom.setVisibility(View.GONE);
            } else if(connectionState == 3) {
                lytLoginFrom.setVisibility(View.GONE);
                lytConnectingFrom.setVisibility(View.VISIBLE);
                lytConnectedFrom.setVisibility(View.GONE);
            } else if(connectionState == 4) {
                lytLoginFrom.setVisibility(View.GONE);
                lytConnectingFrom.setVisibility(View.VISIBLE);
                lytConnectedFrom.setVisibility(View.GONE);
            }
            mConnectionState = connectionState;
        }
    }
    /**
     * Unbinds any connector left from onStart before making a new one, so only one binding
     * delivers updates. The receiver registered here is paired with the unregister in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mConn != null) mConn.unbind();
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };
        IntentFilter filterConnectivity = new IntentFilter();
        filterConnectivity.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeReceiver,filterConnectivity);
    }
    /**
     * Creates a connector; if onResume follows, it unbinds this one and replaces it, and onPause
     * then unbinds the newest one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            mConn = new VPNConnector(this, true) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    updateUI(service);
                }
            };
        } catch (Exception e) {
            Log.i(TAG, "onStart: "+e.getMessage());
        }
    }
    /**
     * Toggles password visibility for the show_pass_btn view and swaps its icon; any other view id
     * is ignored. The equals check relies on PasswordTransformationMethod.getInstance returning
     * one shared instance.
     */
    public void ShowHidePass(View view){
        if(view.getId()==R.id.show_pass_btn){
            if(txtPassword.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                ((ImageView)(view)).setImageResource(R.drawable.hide_password);
                txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((ImageView)(view)).setImageResource(R.drawable.show_password);
                txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }
    /**
     * Mirrors onResume: it stops the service dialog, unbinds the connector and unregisters the
     * receiver. It expects onResume to have run first, so that mConn is set and the receiver is
     * registered.
     */
    @Override
    protected void onPause() {
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * A non-2xx status or an empty body opens the error dialog. A usable body is only logged.
     */
    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        Log.d(TAG, "onResponse: " + response.body());
        boolean isError = !response.isSuccessful() || TextUtils.isEmpty(response.body());

        if (isError) {
            Log.d(TAG, "Response incorrect: " + call.request().toString());
            onError("Response error. Please try again.");
        }
    }

    /**
     * Transport failures show the throwable's message in the same error dialog.
     */
    @Override
    public void onFailure(Call<String> call, Throwable t) {
        onError("Network error. Please try again. " + t.getMessage());
    }
    public void handleNewVPNEntry(String ip){
        String vpnName = ip.replaceAll("\\s","");
        if(!vpnName.equals("")) {
            boolean isFound = false;
            VpnProfile prof = null;
            for(VpnProfile profile : ProfileManager.getProfiles()){
                if(profile.mName.equals(vpnName)) {
                    isFound = true;
                    prof = profile;
                    break;
                }
            }
            if(isFound) {
                startVPN(prof);
            } else {
                VpnProfile vpnProfileNew = ProfileManager.create(vpnName);
                startVPN(vpnProfileNew);
            }
        }
    }
    /**
     * Hands the profile to GrantPermissionsActivity as a UUID string, under the extra named
     * <package>.UUID and with ACTION_MAIN.
     */
    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(MainActivity.this, GrantPermissionsActivity.class);
        String uuidExtra = getPackageName() + ".UUID";
        Log.i(TAG, "startVPN: "+profile.getUUID().toString());
        intent.putExtra(uuidExtra, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }
    /**
     * Tries endpoints from the last index down to 0, one per failure. The persisted counter is
     * decremented before each request, and onFailure calls this method again. With 5 endpoints,
     * onCreate stores 5, so requests go to indexes 4, 3, 2, 1 and 0. The next call reads -1,
     * restores the count to 5 and stops.
     */
    public void multipleServerChecks() {
        int count = prefs.getInt("DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length);
        count--;
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", count).commit();
        if(count < 0) {
            prefs.edit().putInt("DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length).commit();
            return;
        }
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            // These device headers go on every API call in this class; the values come from
            // PropertiesSession as filled in onCreate.
            client.addHeader("token",configAPI.API_KEY);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei",PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id",configAPI.resellerID);
            RequestParams params = new RequestParams();
            // The full URL is base + API_VERSION + "/" + server-list path. The part without the
            // list path is what gets saved as CURRENT_SERVER_URL on success.
            final String getURL         =   configAPI.serverEndpoints[count]+configAPI.API_VERSION+"/"+configAPI.serverList;
            final String serverEndPoint =   configAPI.serverEndpoints[count]+configAPI.API_VERSION+"/";
            client.get(getURL, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    multipleServerChecks();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    prefs.edit().putString("CURRENT_SERVER_URL",serverEndPoint).commit();
                    // Parses the fresh response into serverListArray before checking whether it
                    // decrypts to a non-empty list.
                    serverListInitial(res,false,2);
                    try {
                        McryptData mcrypt = new McryptData(configAPI.SECRET_KEY);
                        String decrypted = mcrypt.decrypt(res);
                        JSONObject object = new JSONObject(decrypted);
                        JSONArray objArray = object.getJSONArray("data");
                        // Only a list with at least one entry replaces the backup, so an empty or
                        // undecryptable response keeps the previous backup.
                        if(objArray.length() > 0) {
                            prefs.edit().putString("SERVER_LIST_BACKUP",res).commit();
                        }
                    } catch (Exception exception) {}
                    try {
                        // Saves a random server as the current selection. An empty list makes
                        // nextInt throw IllegalArgumentException, which is swallowed and leaves
                        // the previous selection in place.
                        Random rand = new Random();
                        int value = rand.nextInt(serverListArray.size());
                        prefs.edit().putString("selected_ip",serverListArray.get(value).getmIp()).commit();
                        prefs.edit().putString("selected_img",serverListArray.get(value).getmCountry()).commit();
                        prefs.edit().putString("selected_label",serverListArray.get(value).getmLabel()).commit();
                    } catch (Exception ignored){}
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "multipleServerChecks: no server available");
        }
    }
    /**
     * Walks the endpoints downward like multipleServerChecks, but with its own persisted counter,
     * which onCreate does not reset. After a success, the next launch continues from the lower
     * index until the count falls below 0 and wraps to the full length. A success refreshes only
     * SERVER_LIST_BACKUP, not the in-memory list or CURRENT_SERVER_URL.
     */
    public void multipleServerChecksForVPNConnected() {
        int count = prefs.getInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length);
        count--;
        prefs.edit().putInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT", count).commit();
        if(count < 0) {
            prefs.edit().putInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length).commit();
            return;
        }
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("token",configAPI.API_KEY);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei",PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id",configAPI.resellerID);
            RequestParams params = new RequestParams();
            final String getURL =   configAPI.serverEndpoints[count]+configAPI.API_VERSION+"/"+configAPI.serverList;
            client.get(getURL, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    multipleServerChecksForVPNConnected();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    try {
                        McryptData mcrypt = new McryptData(configAPI.SECRET_KEY);
                        String decrypted = mcrypt.decrypt(res);
                        JSONObject object = new JSONObject(decrypted);
                        JSONArray objArray = object.getJSONArray("data");
                        if(objArray.length() > 0) {
                            prefs.edit().putString("SERVER_LIST_BACKUP",res).commit();
                        }
                    } catch (Exception exception) {
                        Log.i(TAG, "serverListInitial: "+exception.getMessage());
                    }
                }
            });
        } catch (Exception e) {}
    }
    /**
     * Calls a randomly chosen endpoint with the user and password URL-encoded as path segments.
     * URL encoding in the client is turned off so that the segments already escaped by Uri.encode
     * are not escaped again.
     */
    public void userValidation(String user, String pass) {
        int count = new Random().nextInt(configAPI.serverEndpoints.length);
        final String serverEndPoint =   configAPI.serverEndpoints[count]+configAPI.API_VERSION+"/";
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("token",configAPI.API_KEY);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei",PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id",configAPI.resellerID);
            client.setURLEncodingEnabled(false);
            RequestParams params = new RequestParams();
            client.get(serverEndPoint+configAPI.userValidity+Uri.encode(user)+"/"+Uri.encode(pass), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    // Each failure retries on a fresh random endpoint, which may repeat. After as
                    // many failures as there are endpoints, the counter resets and the user sees
                    // no message.
                    if (++userValidationTries < configAPI.serverEndpoints.length) userValidation(user,pass); else userValidationTries = 0;
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    userValidationTries = 0;
                    if (res != null) {
                        try {
                            JSONObject mainObject = new JSONObject(res);
                            JSONArray mainArray = mainObject.getJSONArray("data");
                            JSONObject object = mainArray.getJSONObject(0);
                            // Only data[0] is read. A status other than "true" (in any case) shows
                            // the server's message. Malformed JSON is logged without a retry.
                            if(!object.getString("status").equalsIgnoreCase("true")) {
                                Toast.makeText(MainActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, "JSONException: vpnConnectProcess"+e.getMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {}
    }
    /**
     * Shows any cached expiry date immediately, then asks a random endpoint for the account's
     * duration. Retries happen through retry() below, each on a new random endpoint.
     */
    public void userDuration(String user, String pass) {
        int count = new Random().nextInt(configAPI.serverEndpoints.length);
        final String serverEndPoint =   configAPI.serverEndpoints[count]+"/"+configAPI.API_VERSION+"/";
        String duration = PropertiesSession.getUserExpiryDate();
        if(duration != null) {
            contentDuration.setText(duration);
        }
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("token",configAPI.API_KEY);
            // Timeouts of 3000 ms and zero retries inside the client keep an unresponsive endpoint
            // from delaying the handover to the next one.
            client.setTimeout(3000);
            client.setConnectTimeout(3000);
            client.setMaxRetriesAndTimeout(0,3000);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei",PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id",configAPI.resellerID);
            client.setURLEncodingEnabled(false);
            RequestParams params = new RequestParams();
            client.get(serverEndPoint+ configAPI.duration + Uri.encode(user) + "/"+Uri.encode(pass), params, new TextHttpResponseHandler() {
                // At most one try per endpoint; the count starts anew after the last.
                private void retry() {
                    if (++userDurationTries < configAPI.serverEndpoints.length) userDuration(user,pass); else userDurationTries = 0;
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    retry();
                    Log.i(TAG, "userDuration onFailure: "+res);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    if (res != null) {
                        try {
                            JSONObject mainObject = new JSONObject(res);
                            JSONArray mainArray = mainObject.getJSONArray("data");
                            JSONObject object = mainArray.getJSONObject(0);
                            String duration = object.getString("duration");
                            // A non-empty duration that does not start with "-" is stored and
                            // shown. Anything else keeps the cached value: "-" leaves the old
                            // date, while "30 days" replaces it. The try counter resets either
                            // way.
                            String val = duration.isEmpty() ? "-" : String.valueOf(duration.charAt(0));
                            userDurationTries = 0;
                            if (!val.equals("-")){
                                PropertiesSession.setUserExpiryDate(duration);
                                contentDuration.setText(PropertiesSession.getUserExpiryDate());
                            }
                        } catch (JSONException e) {
                            // Unlike userValidation, malformed JSON and a null body both lead to
                            // another attempt.
                            retry();
                        }
                    } else {
                        retry();
                    }
                }
            });
        } catch (Exception e) {}
    }
    /**
     * Decrypts with SECRET_KEY and rebuilds serverListArray from the data array, lowercasing each
     * country code. The list is replaced before the loop, so a record missing a field stops the
     * loop and leaves only the servers parsed before it. A failure before the data array is read
     * keeps the old list.
     */
    private void serverListInitial(String enc_res,boolean CheckBasedOnCountry,int who) {
        try {
            McryptData mcrypt = new McryptData(configAPI.SECRET_KEY);
            String decrypted = mcrypt.decrypt(enc_res);
            JSONObject object = new JSONObject(decrypted);
            JSONArray objArray = object.getJSONArray("data");
            serverListArray                 = new ArrayList<>();
            ServerListModel serverListModel;
            if(objArray.length() > 0) {
                for (int i = 0; i < objArray.length(); i++) {
                    JSONObject server = objArray.getJSONObject(i);
                    serverListModel = new ServerListModel(server.getInt("id"), server.getString("ip"), server.getString("label"), null, null, server.getString("country").toLowerCase());
                    serverListArray.add(serverListModel);
                }
            }
        } catch (Exception e){
            Log.i(TAG, "serverListInitial: "+e.getMessage());
        }
    }
    /**
     * Decrypts the bundled list, picks one random entry, and re-encrypts it as {"data":[entry]},
     * the shape serverListInitial reads. On a JSON error the input is returned unchanged. An empty
     * data array makes nextInt throw IllegalArgumentException, which this catch does not handle,
     * so it reaches onCreate.
     */
    public String defaultServerRand(String res){
        McryptData mcrypt = new McryptData(configAPI.SECRET_KEY);
        String decrypted = mcrypt.decrypt(res);
        try {
            JSONObject mainObject = new JSONObject(decrypted);
            JSONArray jsonArray = mainObject.getJSONArray("data");
            Random rand = new Random();
            int index = rand.nextInt(jsonArray.length());
            JSONObject serverJsonObject = jsonArray.getJSONObject(index);
            JSONArray jsonElements = new JSONArray();
            jsonElements.put(serverJsonObject);
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("data",jsonElements);
            res = mcrypt.encrypt(jsonObjectData.toString());
        } catch (JSONException ignored) {
        }
        return res;
    }
    /**
     * Opens the system VPN settings screen through the android.net.vpn.SETTINGS action in a new
     * task.
     */
    private void pptpAction() {
        Intent i = new Intent("android.net.vpn.SETTINGS");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
    /**
     * Asks for confirmation, and the dialog cannot be dismissed except by its buttons. Yes calls
     * finishAffinity on API 16 to 20 or finishAndRemoveTask on 21 and up, then always calls
     * System.exit(0). No only dismisses the dialog.
     */
    private void exitApplication() {
        final String app_name = getString(R.string.app);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Exit " + app_name + " ?");
        builder.setMessage("Click yes to exit!").setCancelable(false).setPositiveButton("Yes",
                (dialog, id) -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                finishAffinity();
                            }
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                finishAndRemoveTask();
                            }
                            System.exit(0);
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
    /**
     * Stores and returns the first non-null value, tried in this order: wlan0 MAC, eth0 MAC,
     * getIPAddress(true), then getIPAddress(false). When all are null it returns "MAC_NOT_ALLOWED"
     * without storing anything, so PropertiesSession keeps its earlier value.
     */
    public String getWifiMacAddress() {
        if(Utils.getMACAddress("wlan0") != null) {
            PropertiesSession.setMacAddressNetWifi(Utils.getMACAddress("wlan0"));
            return PropertiesSession.getMacAddressNetWifi();
        } else if(Utils.getMACAddress("eth0") != null) {
            PropertiesSession.setMacAddressNetWifi(Utils.getMACAddress("eth0"));
            return PropertiesSession.getMacAddressNetWifi();
        } else if(Utils.getIPAddress(true) != null) {
            PropertiesSession.setMacAddressNetWifi(Utils.getIPAddress(true));
            return PropertiesSession.getMacAddressNetWifi();
        } else if(Utils.getIPAddress(false) != null) {
            PropertiesSession.setMacAddressNetWifi(Utils.getIPAddress(false));
            return PropertiesSession.getMacAddressNetWifi();
        } else {
            return "MAC_NOT_ALLOWED";
        }
    }
    /**
     * The permission request is asynchronous and the read follows at once, so a read that throws
     * falls back to Settings.Secure.ANDROID_ID. Otherwise the order is getImei on API 26 and up,
     * getDeviceId below that, then Build.SERIAL if the result is null or empty. Only a non-empty
     * result is saved; otherwise null is returned, and the login button reports the device as
     * unsupported.
     */
    public String getUniqueIMEIId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                imeiNumber = telephonyManager.getImei();
            else
                imeiNumber = telephonyManager.getDeviceId();

            if (imeiNumber == null || imeiNumber.isEmpty())
                imeiNumber = Build.SERIAL;
        } catch (Exception ex) {
            imeiNumber = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        if (imeiNumber == null || imeiNumber.isEmpty()){
            imeiNumber = null;
        } else {
            PropertiesSession.setImeiUniqueId(imeiNumber);
        }
        return imeiNumber;
    }
    /**
     * Shows a titled dialog with no buttons; the user dismisses it with back or a tap outside.
     */
    private void onError(final String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(error)
                .setTitle("Error");
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void onSuccessAleart(final String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(msg)
                .setTitle("Success");
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Reports whether an interface named exactly tun0 is up. Any error while listing interfaces
     * counts as no VPN.
     */
    private boolean checkVPNConnection() {
        List<String> interfaceNames = new ArrayList<String>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp())
                    interfaceNames.add(intf.getName());
            }
        } catch (Exception e) {
            return false;
        }
        return interfaceNames.contains("tun0");
    }
    /**
     * Casts the view to TextView and renders the text as HTML, so markup from the format strings
     * displays.
     */
    private void writeStatusField(View view, int labelId, String text) {
        ((TextView)view).setText(Html.fromHtml(text));
    }
    /**
     * When isShowIcon is true, reflection finds PopupMenu's mPopup field and calls
     * setForceShowIcon(true) on it so menu icons appear. If any step of that lookup fails, the
     * stack trace is printed and the menu still opens without forced icons.
     */
    private void showPopupMenu(View view, boolean isShowIcon, int popupStyle) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, popupStyle);
        PopupMenu popup = new PopupMenu(ctw, view);
        if (isShowIcon) {
            try {
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        popup.getMenuInflater().inflate(R.menu.menu_setting, popup.getMenu());
        // Only the Exit and PPTP settings items act. Every click returns true, so it counts as
        // consumed.
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menuExit){
                exitApplication();
            } else if (id == R.id.pptpSetting){
                pptpAction();
            }
            return true;
        });
        popup.show();
    }
    /**
     * Registered for CONNECTIVITY_CHANGE in onResume and removed in onPause.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    };
}
