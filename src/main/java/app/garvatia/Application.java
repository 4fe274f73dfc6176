package app.garvatia;

import app.garvatia.core.ProfileManager;

public class Application extends android.app.Application {
    // The credentials of the connection being started; OpenVpnService logs in with them.
    public static String User, Pass;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity or service, so ProfileManager's preferences are set before
        // first use.
        ProfileManager.init(this);
    }
}
