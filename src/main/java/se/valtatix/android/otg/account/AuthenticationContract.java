/*
 * Pairs the login screen's callbacks with the presenter's requests: the view learns of success or
 * failure, and the presenter receives the client, device details, credentials and interaction
 * times.
 */
package se.valtatix.android.otg.account;

import se.valtatix.api.APIClient;

public interface AuthenticationContract {
    interface View {
        void loginFailed(String errorMessage);

        void loginSuccess(String extensionEntityKey, String sessionId);
    }

    interface Presenter {
        void initClient(APIClient client, String deviceModel, String deviceId);

        void loginRequested(String username, String password);

        void userInteracted(long time);
    }
}
