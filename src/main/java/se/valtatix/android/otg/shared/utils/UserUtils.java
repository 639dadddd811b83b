/*
 * Reports whether an account can be resolved, and starts the interactive flow that adds a new
 * account of the app's type. Sign-in is asynchronous: the AccountManager callback reads the result
 * bundle, confirms the new account is visible, and reports one boolean to the caller's
 * SignInListener.
 */
package se.valtatix.android.otg.shared.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserUtils {
    private static final Logger LOG = LoggerFactory.getLogger(UserUtils.class);

    public static boolean isUserSignedIn(Context context) {
        try {
            // getAccount never returns null here: it either yields an account (true) or throws,
            // and any exception, including AccountException, maps to false.
            return AccountUtils.getAccount(context) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void signInUser(final Activity activity, final SignInListener listener){
        final AccountManager accountManager = AccountManager.get(activity);

        Bundle data = new Bundle();
        // Option passed through to the authenticator's add-account flow.
        data.putBoolean("EXTRA_FROM_SHARE", true);

        // Passing the activity lets AccountManager launch the authenticator's sign-in screen
        // itself, and with a null handler the callback runs on the main thread.
        accountManager.addAccount("se.timetel.android.account", null, null, data, activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult returns the finished flow's bundle, or throws if the flow
                            // was cancelled or failed; the catch blocks below turn those cases
                            // into success(false).
                            boolean success = future.getResult().getBoolean("se.timetel.android.AUTH", false);
                            if (success) {
                                String username = future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);
                                Account account = null;
                                // Without GET_ACCOUNTS the lookup is skipped, so account stays
                                // null and the listener gets false even after a successful
                                // authentication.
                                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                                    Account[] accounts = accountManager.getAccountsByType("se.timetel.android.account");
                                    for (Account a: accounts) {
                                        if (username.equals(a.name)) {
                                            account = a;
                                            break;
                                        }
                                    }
                                }

                                // True is reported only when the authenticator set its success
                                // flag and an account with exactly the returned name was found.
                                if (account != null) {
                                    listener.success(true);
                                } else {
                                    LOG.error("Unable to locate newly created account." );
                                    listener.success(false);
                                }
                            } else {
                                LOG.error("Failed to add account. Closing application." );
                                listener.success(false);
                            }
                        } catch (OperationCanceledException e) {
                            LOG.trace("Error when adding account to phone (1)", e);
                            listener.success(false);
                        } catch (AuthenticatorException e) {
                            LOG.trace("Error when adding account to phone (2)  se.timetel.android.account", e);
                            listener.success(false);
                        } catch (IOException e) {
                            LOG.trace("Error when adding account to phone (3)", e);
                            listener.success(false);
                        }
                    }
                }, null);
    }

    /**
     * Receives the outcome of signInUser, with isSignedIn true only for a confirmed new account.
     */
    public interface SignInListener{
        void success(boolean isSignedIn);
    }
}
