/*
 * Checks the rules for finding the app's account: a stored username wins, and otherwise exactly
 * one account must exist. It also covers the Sony name match, storing the logged-in key, the
 * cleanup createAccount does, and the startup screen closing when sign-in fails.
 */
package se.valtatix.android.otg.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import se.valtatix.android.otg.account.AuthenticationService;
import se.valtatix.android.otg.cache.CacheLoaderActivity;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AccountManager mAccountManager = AccountManager.get(mApp);

    private Account add(String name) {
        Account account = new Account(name, AuthenticationService.ACCOUNT_TYPE);
        // No user data is given, so these accounts carry no stored key.
        mAccountManager.addAccountExplicitly(account, "session", null);
        return account;
    }

    private void storeUsername(String name) {
        // commit writes synchronously, so the next lookup already sees the name.
        Utils.getSharedPreferencesEditor(mApp).putString("tvx-username", name).commit();
    }

    @Test
    public void getAccountPrefersTheStoredName() throws Exception {
        add("ext-1");
        Account second = add("ext-2");
        storeUsername("ext-2");
        assertEquals(second, AccountUtils.getAccount(mApp));

        storeUsername("ext-3");
        // A stored name with no matching account throws even though other accounts exist; the
        // lookup does not fall back to them.
        assertThrows(AccountException.class, () -> AccountUtils.getAccount(mApp));
    }

    @Test
    public void getAccountWithoutStoredNameNeedsExactlyOneAccount() throws Exception {
        // With zero accounts the lookup throws and isUserSignedIn is false. A single account is
        // returned and counts as signed in, and adding a second account makes the lookup throw
        // again.
        assertThrows(AccountException.class, () -> AccountUtils.getAccount(mApp));
        assertFalse(UserUtils.isUserSignedIn(mApp));

        Account only = add("ext-1");
        assertEquals(only, AccountUtils.getAccount(mApp));
        assertTrue(UserUtils.isUserSignedIn(mApp));

        add("ext-2");
        assertThrows(AccountException.class, () -> AccountUtils.getAccount(mApp));
    }

    @Test
    public void onlySonyFindsTheRenamedAccount() throws Exception {
        Account renamed = add("ext-1\n");
        // The two-argument lookup returns null on a miss instead of throwing. The name with a
        // trailing newline matches "ext-1" only once the maker reads as Sony.
        assertNull(AccountUtils.getAccount(mApp, "ext-1"));
        ShadowBuild.setManufacturer("Sony");
        assertEquals(renamed, AccountUtils.getAccount(mApp, "ext-1"));
    }

    @Test
    public void updateAccountLoggedInKeyStoresTheKey() throws Exception {
        Account account = add("ext-1");
        // The key's value goes into the "ExtensionEntityKey" user data of the only account.
        AccountUtils.updateAccountLoggedInKey(mApp, new ExtensionEntityKey("ext-9"));
        assertEquals("ext-9", mAccountManager.getUserData(account, "ExtensionEntityKey"));
    }

    @Test
    public void createAccountDeletesCachesAndKeepsOnlyTheAppVersion() throws Exception {
        File image = new File(mApp.getCacheDir(), "images/a/b.png");
        File chat = new File(mApp.getCacheDir(), "chatmessages/c.json");
        // Builds nested content, so createAccount must remove folders that are not empty.
        assertTrue(image.getParentFile().mkdirs() && image.createNewFile());
        assertTrue(chat.getParentFile().mkdirs() && chat.createNewFile());
        Utils.getSharedPreferencesEditor(mApp).putString("tvx-temp-username", "anna").commit();

        AuthenticationService.createAccount(mApp, "ext-1", "session", true, new ExtensionEntityKey("ext-1"));

        assertFalse(new File(mApp.getCacheDir(), "images").exists());
        assertFalse(new File(mApp.getCacheDir(), "chatmessages").exists());
        // Every preference is dropped, the temporary username included, and only the app version
        // remains, set to 502.
        assertEquals(Map.of("tvx-app-version", 502), Utils.getSharedPreferences(mApp).getAll());
    }

    @Test
    public void failedSignInClosesTheStartupScreen() {
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // With no account, setup's onResume sends the sign-in request, and the screen stays open
        // while that request is pending.
        ActivityController<CacheLoaderActivity> controller = Robolectric.buildActivity(CacheLoaderActivity.class).setup();
        assertFalse(controller.get().isFinishing());

        // The account system answers without the success flag.
        shadowOf(mAccountManager).addAccount(new Account("ext-1", AuthenticationService.ACCOUNT_TYPE));
        // Running the queued callback delivers the failed result, which closes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
