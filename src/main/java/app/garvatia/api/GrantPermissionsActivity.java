/*
 * Reads the profile UUID from the extra named after the package and asks VpnService.prepare
 * whether consent is still needed; it finishes as soon as the consent screen answers, and starts
 * nothing if the user declines.
 */
package app.garvatia.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.garvatia.core.OpenVpnService;

// Gets the user's consent to a VPN, then starts OpenVpnService with the profile's UUID.
public class GrantPermissionsActivity extends Activity {
    private String uuidKey, uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuidKey = getPackageName() + ".UUID";
        uuid = getIntent().getStringExtra(uuidKey);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            // A null from prepare means consent was already given, so the result handler is called
            // directly with RESULT_OK to reuse one start path.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVpnService.class).putExtra(uuidKey, uuid));
        }
        finish();
    }
}
