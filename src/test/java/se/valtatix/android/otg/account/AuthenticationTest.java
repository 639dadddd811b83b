package se.valtatix.android.otg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.AccountSystem;
import se.valtatix.android.otg.R;
import se.valtatix.android.otg.accountreset.ResetPasswordActivity;
import se.valtatix.android.otg.shared.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AccountManager mAccountManager = AccountManager.get(mApp);
    private AccountSystem mAccountSystem;

    @Before
    public void setUp() {
        // A new AccountSystem for each test also clears the statically kept authenticator, so each
        // test binds its own.
        mAccountSystem = new AccountSystem();
    }

    private AuthenticationActivity openLogin() throws Exception {
        // The options are empty, unlike the launcher's request in StartTest, so the screen after
        // the login is the plain startup intent.
        mAccountSystem.addAccount(new Bundle());
        return mAccountSystem.openAnswer();
    }

    private static void login(AuthenticationActivity screen, String username, String password) {
        ((TextView) screen.findViewById(R.id.login_username)).setText(username);
        ((TextView) screen.findViewById(R.id.login_password)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void testAccountLogsInAndCreatesTheAccount() throws Exception {
        AuthenticationActivity screen = openLogin();
        login(screen, "anna@example.com", "secret2");

        // Success closes the screen, and the account is named by the extension key, which is also
        // stored as its user data.
        assertTrue(screen.isFinishing());
        Account account = mAccountManager.getAccountsByType(AuthenticationService.ACCOUNT_TYPE)[0];
        assertEquals("ext-1002", account.name);
        assertEquals("ext-1002", mAccountManager.getUserData(account, "ExtensionEntityKey"));
        Bundle result = mAccountSystem.mResult;
        assertEquals("ext-1002", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        // mResult now holds the login screen's answer, which replaced the first answer carrying
        // the login intent. Its auth token equals the account's stored password.
        assertEquals(mAccountManager.getPassword(account), result.getString(AccountManager.KEY_AUTHTOKEN));
        assertTrue(result.getBoolean(AuthenticationService.EXTRA_AUTHENTICATION_SUCCESSFUL));
        Intent next = result.getParcelable(AccountManager.KEY_INTENT, Intent.class);
        // The next screen is the bare startup screen without EXTRA_FROM_SHARE, unlike StartTest,
        // whose request carried the flag.
        assertEquals(Utils.getStartupIntent(mApp).getComponent(), next.getComponent());
        assertFalse(next.hasExtra(AuthenticationService.EXTRA_FROM_SHARE));
    }

    @Test
    public void wrongPasswordShowsTheWarningAndEnablesTheInputs() throws Exception {
        AuthenticationActivity screen = openLogin();
        login(screen, "anna@example.com", "wrong");

        // A refused login keeps the screen open and shows the credentials warning. The button and
        // username field stay usable for another try, and no account is created.
        assertFalse(screen.isFinishing());
        TextView status = screen.findViewById(R.id.login_errormessage);
        assertEquals(mApp.getString(R.string.warning_credentials), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(screen.findViewById(R.id.login_button).isEnabled());
        assertTrue(screen.findViewById(R.id.login_username).isEnabled());
        assertEquals(0, mAccountManager.getAccountsByType(AuthenticationService.ACCOUNT_TYPE).length);
    }

    @Test
    public void addAccountWithAnAccountPresentAnswersAnError() throws Exception {
        // An existing account of the app's type makes addAccount answer with an error message
        // instead of a login intent.
        mAccountManager.addAccountExplicitly(new Account("ext-1001", AuthenticationService.ACCOUNT_TYPE), "s", null);
        Bundle answer = mAccountSystem.addAccount(new Bundle());
        // Runs queued main-thread work before the toast is checked; the answer itself is already
        // set when addAccount returns.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mApp.getString(R.string.only_one_account), answer.getString(AccountManager.KEY_ERROR_MESSAGE));
        assertFalse(answer.containsKey(AccountManager.KEY_INTENT));
        assertEquals(mApp.getString(R.string.only_one_account), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCredentialsLocksTheNameAndShowsTheWarning() throws Exception {
        // Updating credentials for a named account opens the login screen with that name filled in
        // and locked, and with the warning already shown.
        mAccountSystem.updateCredentials(new Account("ext-1001", AuthenticationService.ACCOUNT_TYPE));
        AuthenticationActivity screen = mAccountSystem.openAnswer();

        TextView username = screen.findViewById(R.id.login_username);
        assertEquals("ext-1001", username.getText().toString());
        assertFalse(username.isEnabled());
        assertEquals(mApp.getString(R.string.warning_credentials),
                ((TextView) screen.findViewById(R.id.login_errormessage)).getText().toString());
    }

    @Test
    public void otherAnswersAllowRemovalAndNoFeatures() throws Exception {
        Account account = new Account("ext-1001", AuthenticationService.ACCOUNT_TYPE);
        mAccountSystem.mAuthenticator.getAccountRemovalAllowed(mAccountSystem, account);
        assertTrue(mAccountSystem.mResult.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        mAccountSystem.mAuthenticator.hasFeatures(mAccountSystem, account, new String[]{"f"});
        // The default of true means a missing key would fail this check, so the answer must hold
        // false explicitly.
        assertFalse(mAccountSystem.mResult.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
    }

    @Test
    public void rightButtonSwitchesBetweenPhoneAndEmailInput() throws Exception {
        AuthenticationActivity screen = openLogin();
        TextView username = screen.findViewById(R.id.login_username);

        // Each press toggles the username field, first to phone input and then back to email text
        // input.
        screen.findViewById(R.id.right_button).performClick();
        assertEquals(InputType.TYPE_CLASS_PHONE, username.getInputType());
        screen.findViewById(R.id.right_button).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, username.getInputType());
    }

    @Test
    public void forgottenPasswordOpensTheResetScreen() throws Exception {
        AuthenticationActivity screen = openLogin();
        screen.findViewById(R.id.login_forgotten_password).performClick();
        // Robolectric records the started intent instead of starting it, so AccountSystem.open
        // builds the reset screen by hand.
        ResetPasswordActivity reset = AccountSystem.open(shadowOf(screen).getNextStartedActivity());
        TextView username = reset.findViewById(R.id.reset_username);
        TextView status = reset.findViewById(R.id.reset_status);

        username.setText("0701234567");
        reset.findViewById(R.id.reset_button).performClick();
        // The first number gets the fixed "sent" text, while the second gets the client's own
        // error message, shown as it is.
        assertEquals(mApp.getString(R.string.reset_password_sent), status.getText().toString());
        username.setText("0700000000");
        reset.findViewById(R.id.reset_button).performClick();
        assertEquals("No account is registered for this username.", status.getText().toString());
    }

    @Test
    public void typedUsernameIsKeptOverPauseAndResume() throws Exception {
        mAccountSystem.addAccount(new Bundle());
        // The screen is built from the answer's intent through a controller, rather than with
        // openAnswer, so the test can pause and resume it.
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class,
                mAccountSystem.mResult.getParcelable(AccountManager.KEY_INTENT, Intent.class)).setup();
        TextView username = controller.get().findViewById(R.id.login_username);

        username.setText("anna@example.com");
        controller.pause();
        username.setText("");
        controller.resume();
        // The typed name is saved on pause and written back on resume, replacing the cleared
        // field.
        assertEquals("anna@example.com", username.getText().toString());

        username.setText("");
        controller.pause();
        // An empty name leaves no saved value behind, so a later resume has nothing to restore.
        assertNull(Utils.getPreferenceString(mApp, "tvx-temp-username", null));
    }
}
