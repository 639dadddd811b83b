package se.valtatix.api;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.entity.ExtensionEntityKey;

/**
 * Stand-in for the client of the maker's API library and for its sign-in server at once; neither
 * can be had here. A small directory of test accounts answers logins and password resets.
 */
public class APIClient {
    private static final Logger LOG = LoggerFactory.getLogger(APIClient.class);

    /** Username to its password and the key of its extension. */
    private static final Map<String, String[]> ACCOUNTS = Map.of(
            "0701234567", new String[]{"secret1", "ext-1001"},
            "anna@example.com", new String[]{"secret2", "ext-1002"});

    public interface LoginListener {
        void onLogin(ExtensionEntityKey key, String sessionId);

        void onError(String message);
    }

    public interface ResultListener {
        void onResult(boolean success, String message);
    }

    /** Wrong or empty credentials fail with no message; each login gets a fresh session id. */
    public void login(String username, String password, String deviceModel, String deviceId, LoginListener listener) {
        String[] account = ACCOUNTS.get(username);
        if (account == null || !account[0].equals(password)) {
            listener.onError(null);
            return;
        }
        LOG.info("Login of {} from device {} {}", username, deviceModel, deviceId);
        listener.onLogin(new ExtensionEntityKey(account[1]), UUID.randomUUID().toString());
    }

    public void resetPassword(String username, ResultListener listener) {
        if (!ACCOUNTS.containsKey(username)) {
            listener.onResult(false, "No account is registered for this username.");
            return;
        }
        LOG.info("Password reset: a link to choose a new password was sent to {}", username);
        listener.onResult(true, null);
    }
}
