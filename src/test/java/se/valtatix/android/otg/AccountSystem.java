/*
 * Test double for the framework side of account sign-in. Tests call addAccount or
 * updateCredentials, the authenticator answers through onResult, and openAnswer starts the login
 * screen that answer points to. Later answers, such as the one the login screen sends on success,
 * overwrite mResult, so tests read it again after acting.
 */
package se.valtatix.android.otg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.valtatix.android.otg.account.AuthenticationService;

/**
 * Android's AccountManager part, which Robolectric doesn't run: binds AuthenticationService, calls
 * its authenticator and keeps the last answer, as the authenticator or its login screen gives it.
 */
public class AccountSystem extends IAccountAuthenticatorResponse.Stub {
    /**
     * Null until the first answer arrives; each onResult replaces it.
     */
    public Bundle mResult;
    public final IAccountAuthenticator mAuthenticator;

    public AccountSystem() {
        // The authenticator's binder side checks that callers hold this permission before it runs
        // a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // The authenticator is kept for the process; each test has a new application.
        ReflectionHelpers.setStaticField(AuthenticationService.class, "sAccountAuthenticator", null);
        // Binds the service locally, so asInterface returns the service's own object and each call
        // runs synchronously on the test's thread.
        mAuthenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticationService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    public Bundle addAccount(Bundle options) throws RemoteException {
        mAuthenticator.addAccount(this, AuthenticationService.ACCOUNT_TYPE, null, null, options);
        // Holds the previous answer if this request gave none directly.
        return mResult;
    }

    public Bundle updateCredentials(Account account) throws RemoteException {
        mAuthenticator.updateCredentials(this, account, null, null);
        return mResult;
    }

    /** Opens the screen that the last answer asks for. */
    public <T extends Activity> T openAnswer() throws ClassNotFoundException {
        return open(mResult.getParcelable(AccountManager.KEY_INTENT, Intent.class));
    }

    /** Opens the screen that the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, so it is visible and its views
        // exist when returned. T must match the intent's class, or the caller's assignment throws
        // ClassCastException.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Override
    public void onResult(Bundle value) {
        mResult = value;
    }

    @Override
    public void onRequestContinued() {
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Fails the test at once when the authenticator reports an error. An error message
        // returned inside a result bundle arrives through onResult instead, as AuthenticationTest
        // shows.
        throw new AssertionError(errorMessage);
    }
}
