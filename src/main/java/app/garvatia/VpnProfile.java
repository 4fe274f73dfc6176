/*
 * Pairs a server's name with the UUID under which ProfileManager stores it.
 */
package app.garvatia;

import java.util.UUID;

public class VpnProfile {
    // The server's "host:port".
    public String mName;
    private final UUID mUuid;

    public VpnProfile(String name, UUID uuid) {
        mName = name;
        mUuid = uuid;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
