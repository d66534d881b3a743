/*
 * Pairs a server address, the only mutable field, with the UUID that ProfileManager stores it
 * under.
 */
package app.jalleVan;

import java.util.UUID;

public class VpnProfile {

    // the server's address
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
