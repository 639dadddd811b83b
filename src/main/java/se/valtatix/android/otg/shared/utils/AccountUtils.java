/*
 * Finds the signed-in user's account among the app's account type in AccountManager. It looks
 * first for the username saved in preferences, and otherwise accepts an account only when exactly
 * one exists. The one-argument lookup uses the name lookup and turns a miss into AccountException,
 * so callers such as the user-data update either get an account or an exception.
 */
package se.valtatix.android.otg.shared.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.entity.ExtensionEntityKey;

public class AccountUtils {
    private static final Logger LOG = LoggerFactory.getLogger(AccountUtils.class);

    // Retrieves an account by retriving it first from the SharedPreferences using the key "tvx-username"
    // Then it will find the account using AccountManager
    public static Account getAccount(Context context) throws AccountException{
        String accountName = Utils.getPreferenceString(context, "tvx-username", null);
        if(accountName != null){
            Account account = getAccount(context, accountName);
            if(account == null){
                throw new AccountException("Could not fetch account for: *"+accountName+"*");
            }
            return account;
        }
        //Failsafe if the username would not be in the preferences abouve
        Account[] accounts = AccountManager.get(context).getAccountsByType("se.timetel.android.account");

        // Zero accounts and two or more accounts both throw, because with no saved name there is
        // no way to choose among several.
        if (accounts.length != 1) {
            throw new AccountException("Failed to find account username, user not logged in?");
        }
        LOG.trace("username was null in sharedpreferences, so returning the only existing account");
        return accounts[0];
    }

    public static final Account getAccount(Context context, String accountName){
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("se.timetel.android.account");
        // On these phones an account matches when its name occurs anywhere in the requested name
        // plus a newline, so a request for "anna" returns an account named "ann". Otherwise only
        // an exact, case-sensitive name counts, and a miss gives null.
        if (Utils.isSonySmartPhone()) {
            for (Account account : accounts) {
                LOG.debug("Looking for an account and comparing it with another account in accountutils - getaccount");
                if ((accountName+"\n").contains(account.name)) {
                    return account;
                }
            }
        }

        for (Account account : accounts) {
            if (accountName.equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    //*************************
    //********* USERDATA ******
    //*************************

    /**
     @param key The ExtensionEntityKey: this user is logged in with.*/
    public static void updateAccountLoggedInKey(Context context, ExtensionEntityKey key) throws AccountException,NullPointerException{
        // Throws AccountException before writing anything when no account resolves.
        Account account = getAccount(context);
        AccountManager accountManager = AccountManager.get(context);
        accountManager.setUserData(account, "ExtensionEntityKey", key.getKey());
    }

}
