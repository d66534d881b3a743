package app.jalleVan;

import app.jalleVan.core.ProfileManager;

public class Application extends android.app.Application {

    // The account logged in with, read by the VPN service when it dials
    public static String User;
    public static String Pass;

    @Override
    public void onCreate() {
        super.onCreate();
        ProfileManager.init(this);
    }
}
