/*
 * Exposes the app's account authenticator to Android and creates the app's single account after
 * login. onCreate builds one shared AccountAuthenticator under a lock, and onBind returns its
 * binder. addAccount opens AuthenticationActivity only while no account of ACCOUNT_TYPE exists,
 * and updateCredentials opens it prefilled for an existing account. createAccount registers the
 * account with the session id as its password, stores user data, records the logged-in key, sets
 * contact sync, deletes cached images and chat messages, and, when autoSync is on, requests a
 * forced sync and resets the preferences.
 */
package se.valtatix.android.otg.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.BuildConfig;
import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ValtatixApplication;
import se.valtatix.android.otg.shared.utils.FileUtils;
import se.valtatix.android.otg.shared.utils.Utils;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

public final class AuthenticationService extends Service
{
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationService.class);

    /**
     * Static, so every instance of the service hands out the same authenticator; it is set in
     * onCreate.
     */
    private static AccountAuthenticator sAccountAuthenticator = null;

    /**
     * Lets only one thread check and create the shared authenticator at a time, so it is built
     * once.
     */
    private static final Object sAuthenticatorCreateLock = new Object();

    private static final class AccountAuthenticator extends AbstractAccountAuthenticator
    {
        private final Context mContext;
        private final Handler mHandler;

        private AccountAuthenticator(final Context context)
        {
            super(context);
            mContext = context;
            // The Handler attaches to the looper of the thread running the constructor; onCreate
            // of a service runs on the main thread, so the toast posts there.
            mHandler = new Handler();
        }

        @Override
        public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                                 final String authTokenType, final String[] requiredFeatures, final Bundle options) throws NetworkErrorException
        {
            LOG.info("AccountAuthenticator in addAccount");
            final AccountManager am = AccountManager.get(mContext);
            // With zero accounts of this type, a login intent is returned; with one or more, for
            // example a length of 1, a toast is posted and the error bundle below is returned.
            final Account[] accountList = am.getAccountsByType(ACCOUNT_TYPE);

            // Only allow one account
            if (accountList.length == 0)
            {
                // No account exists, show authentication activity dialog
                final Intent intent = new Intent(mContext, AuthenticationActivity.class);
                intent.putExtra(AuthenticationActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                // Forwards the share flag from the options so the login screen knows which
                // activity to open after success.
                intent.putExtra(EXTRA_FROM_SHARE, options.getBoolean(EXTRA_FROM_SHARE, false));
                final Bundle b = new Bundle();
                b.putParcelable(AccountManager.KEY_INTENT, intent);
                return b;
            }
            else
            {
                // Account exists, show a toast message
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(mContext, R.string.only_one_account, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Return the error message
            final Bundle b = new Bundle();
            b.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(R.string.only_one_account));
            return b;
        }

        @Override
        public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
                                         final Bundle options) throws NetworkErrorException
        {
            LOG.info("AccountAuthenticator in confirmCredentials");
            return null;
        }

        @Override
        public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType)
        {
            LOG.info("AccountAuthenticator: in editProperties");
            return null;
        }

        @Override
        public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
                                   final String authTokenType, final Bundle options) throws NetworkErrorException
        {
            LOG.info("AccountAuthenticator: in getAuthToken");
            return null;
        }

        @Override
        public String getAuthTokenLabel(final String authTokenType)
        {
            LOG.info("AccountAuthenticator in getAuthTokenLabel");
            return null;
        }

        @Override
        public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
                                  final String[] features) throws NetworkErrorException
        {
            LOG.info("AccountAuthenticator: in hasFeatures");
            // We do not implement any features, return false (null is "unknown" according to documentation)
            final Bundle result = new Bundle();
            // Reports false for any requested feature list, including an empty one.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }

        @Override
        public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
                                        final String authTokenType, final Bundle options) throws NetworkErrorException
        {
            LOG.info("AccountAuthenticator: in updateCredentials");
            // Account has been changed, update authentication details
            final Intent intent = new Intent(mContext, AuthenticationActivity.class);
            intent.putExtra(AuthenticationActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
            // The account name puts the login screen into update mode, prefilling and locking the
            // username, and the extra message shows the credentials warning.
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(AuthenticationActivity.EXTRA_ERRORMESSAGE, mContext.getString(R.string.warning_credentials));
            final Bundle b = new Bundle();
            b.putParcelable(AccountManager.KEY_INTENT, intent);
            return b;
        }


        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
            LOG.debug("AccountAuthenticator is this called...");
            Bundle b = new Bundle();
            // Account removal is allowed for every account.
            b.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            return b;
        }


    }

    @Override
    public void onCreate()
    {
        LOG.info("AuthenticationService: in onCreate");
        super.onCreate();
        // Because the authenticator is static, a second onCreate finds it already set and skips
        // creation.
        synchronized (sAuthenticatorCreateLock)
        {
            if (sAccountAuthenticator == null)
            {
                sAccountAuthenticator = new AccountAuthenticator(this);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        LOG.info("AuthenticationService: in onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        LOG.info("AuthenticationService: in onBind");
        // Android calls onCreate before onBind, so the authenticator is set by the time this runs.
        return sAccountAuthenticator.getIBinder();
    }

    /**
     * Type string shared by the account lookup in addAccount and the Account built in
     * createAccount.
     */
    public static final String ACCOUNT_TYPE = BuildConfig.APPLICATION_ID +".account";

    public static void createAccount(Context context, final String extensionEntityKey, final String sessionId, final boolean autoSync, ExtensionEntityKey key)
    {

        LOG.info("AuthenticationService in createAccount");

        final AccountManager am = AccountManager.get(context);
        Account account = new Account(extensionEntityKey, ACCOUNT_TYPE);
        // Stores the session id as the account password; this returns false when the account
        // cannot be added, for example when it already exists.
        boolean success = am.addAccountExplicitly(account, sessionId, null);
        if (Utils.isSonySmartPhone()) {
            // When the Utils device check passes on API 22 or higher, a failed add removes the
            // account of that name and adds it again; if removal also fails, the name gets a
            // trailing newline so the new Account differs from the existing one.
            if (!success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                success = am.removeAccountExplicitly(account);
                LOG.info("AuthenticationService Removed old account: " + success);

                if (!success) {
                    account = new Account(extensionEntityKey + "\n", ACCOUNT_TYPE);
                }
                success = am.addAccountExplicitly(account, sessionId, null);
                LOG.info("AuthenticationService. Readded account: " + success);
            }
        }
        // User data is written to whichever Account object remains, whether or not the add
        // succeeded.
        am.setUserData(account, "se.valtatix.android.otg.account.marker", "");
        am.setUserData(account, "ExtensionEntityKey", key.getKey());

        ValtatixApplication.setLoggedInKey(key);

        // Automatic contact sync is turned on or off to match autoSync.
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, autoSync);

        //Delete any leftovers if we are recreating an account.
        FileUtils.deleteCachedImages(context);

        FileUtils.deleteCachedChatMessages(context); // Delete old cache

        if (autoSync) {

            final Bundle bundle = new Bundle();
            // The key "force" is the value of ContentResolver.SYNC_EXTRAS_MANUAL, so the sync runs
            // as a manual request.
            bundle.putString("FORCE_FULL", "FORCE_FULL");
            bundle.putBoolean("force", true);
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);

            // Stays 0 if the package lookup throws NameNotFoundException.
            int currentVersionCode = 0;
            try {
                currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            SharedPreferences.Editor prefs = Utils.getSharedPreferencesEditor(context);
            // An editor applies clear before any puts in the same commit, so every stored
            // preference is wiped but the version code written next survives; commit writes
            // synchronously.
            prefs.clear();
            prefs.putInt("tvx-app-version", currentVersionCode);
            prefs.commit();

        }
        LOG.info("Finished create account in AuthenticationService");
    }

    /**
     * Intent key that loginSuccess sets to true in its result extras.
     */
    public static final String EXTRA_AUTHENTICATION_SUCCESSFUL = BuildConfig.APPLICATION_ID + ".AUTH";

    /**
     * Plain, unprefixed key used both in intent extras and in the addAccount options to mark the
     * share flow.
     */
    public static final String EXTRA_FROM_SHARE = "EXTRA_FROM_SHARE";
}
