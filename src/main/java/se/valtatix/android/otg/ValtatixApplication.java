/*
 * Holds process-wide static state: the single APIClient, built when Android creates the
 * application, and the key of the signed-in extension, which CacheLoaderActivity sets after
 * reading it from the account.
 */
package se.valtatix.android.otg;

import android.app.Application;

import se.valtatix.api.APIClient;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

public class ValtatixApplication extends Application {
    private static APIClient sAPIClient;
    private static ExtensionEntityKey sLoggedInKey;

    @Override
    public void onCreate() {
        super.onCreate();
        sAPIClient = new APIClient();
    }

    public static APIClient getAPIClient() {
        return sAPIClient;
    }

    public static void setLoggedInKey(ExtensionEntityKey key) {
        sLoggedInKey = key;
    }
}
