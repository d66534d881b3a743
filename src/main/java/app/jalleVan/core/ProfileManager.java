/*
 * Stores VPN profiles in a private preference file, keyed by UUID string with the server address
 * as the value, and builds fresh VpnProfile objects on each read. init must run before any other
 * method; Application.onCreate calls it.
 */
package app.jalleVan.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.jalleVan.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * The VPN profiles, kept in their own preferences (UUID to server address) so that they outlive the process.
 */
public class ProfileManager {

    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    public static Collection<VpnProfile> getProfiles() {
        Collection<VpnProfile> profiles = new ArrayList<>();
        // Each entry is read as a UUID key with a String value, the form create writes.
        for (Map.Entry<String, ?> entry : sPrefs.getAll().entrySet()) {
            profiles.add(new VpnProfile((String) entry.getValue(), UUID.fromString(entry.getKey())));
        }
        return profiles;
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name, UUID.randomUUID());
        // commit writes synchronously, so the profile can be read as soon as create returns.
        sPrefs.edit().putString(profile.getUUID().toString(), name).commit();
        return profile;
    }

    public static VpnProfile get(String uuid) {
        // A null or unknown UUID gives null.
        String name = uuid == null ? null : sPrefs.getString(uuid, null);
        return name == null ? null : new VpnProfile(name, UUID.fromString(uuid));
    }
}
