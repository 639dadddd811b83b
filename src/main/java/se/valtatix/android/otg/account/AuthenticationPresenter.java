/*
 * Sends the login screen's credentials to the APIClient and turns the answer into an account plus
 * a callback to the screen. initClient must run before loginRequested, because the client and
 * device fields are set only there and the login call uses them.
 */
package se.valtatix.android.otg.account;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.APIClient;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

public class AuthenticationPresenter implements AuthenticationContract.Presenter {
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationPresenter.class);

    private final AuthenticationActivity mView;
    private APIClient mClient;
    private String mDeviceModel;
    private String mDeviceId;
    private long mLastInteraction;

    public AuthenticationPresenter(AuthenticationActivity view) {
        mView = view;
    }

    @Override
    public void initClient(APIClient client, String deviceModel, String deviceId) {
        mClient = client;
        mDeviceModel = deviceModel;
        mDeviceId = deviceId;
    }

    @Override
    public void loginRequested(String username, String password) {
        mClient.login(username, password, mDeviceModel, mDeviceId, new APIClient.LoginListener() {
            @Override
            public void onLogin(ExtensionEntityKey key, String sessionId) {
                // The account is created before the screen hears of success, so it already exists
                // when the screen reacts. Creation also clears the image and chat caches and the
                // stored preferences, as AccountRulesTest shows.
                AuthenticationService.createAccount(mView, key.getKey(), sessionId, true, key);
                mView.loginSuccess(key.getKey(), sessionId);
            }

            @Override
            public void onError(String message) {
                LOG.info("Login failed: {}", message);
                mView.loginFailed(message);
            }
        });
    }

    @Override
    public void userInteracted(long time) {
        mLastInteraction = time;
    }
}
