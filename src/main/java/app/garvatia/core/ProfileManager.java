/*
 * Keeps VPN profiles in the private "profiles" preferences file. init must run first, which the
 * Application does in onCreate, because every other method uses prefs and would throw a
 * NullPointerException without it.
 */
package app.garvatia.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.garvatia.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// The saved profiles: one preference a profile, its UUID as the key and its name as the value.
public class ProfileManager {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    public static List<VpnProfile> getProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Each entry is read as a String value under a UUID key, so any other kind of entry in
            // this file makes the cast or UUID.fromString throw.
            profiles.add(new VpnProfile((String) entry.getValue(), UUID.fromString(entry.getKey())));
        }
        return profiles;
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name, UUID.randomUUID());
        // commit writes before returning, rather than in the background as apply would.
        prefs.edit().putString(profile.getUUID().toString(), name).commit();
        return profile;
    }

    public static VpnProfile get(String uuid) {
        String name = uuid == null ? null : prefs.getString(uuid, null);
        return name == null ? null : new VpnProfile(name, UUID.fromString(uuid));
    }
}
