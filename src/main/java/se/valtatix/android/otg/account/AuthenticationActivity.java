/*
 * Login screen that the account authenticator opens to add an account or to re-enter credentials
 * for one. It reads the username and password, hands them to the presenter through loginRequested,
 * and the presenter answers through loginFailed or loginSuccess. On failure the message is shown
 * and the inputs are enabled again. On success it builds the result extras for AccountManager,
 * adds the activity to open next, and finishes. Across pause and resume, the typed username is
 * kept in shared preferences under a temporary key.
 */
package se.valtatix.android.otg.account;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.BuildConfig;
import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ValtatixApplication;
import se.valtatix.android.otg.accountreset.ResetPasswordActivity;
import se.valtatix.android.otg.cache.CacheLoaderActivity;
import se.valtatix.android.otg.shared.utils.ImageHelperUtils;
import se.valtatix.android.otg.shared.utils.StatisticsHelper;
import se.valtatix.android.otg.shared.utils.SubscriberErrorHandler;
import se.valtatix.android.otg.shared.utils.Utils;

/**
 * Acts as the View of AuthenticationContract, so the presenter built in onCreate calls back into
 * loginFailed and loginSuccess.
 */
public final class AuthenticationActivity extends AccountAuthenticatorActivity implements AuthenticationContract.View {
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationActivity.class);

    /**
     * Intent key for the token type the authenticator passes in; the application id prefix keeps
     * it unique to this app.
     */
    public static final String PARAM_AUTHTOKEN_TYPE = BuildConfig.APPLICATION_ID +".authtokenType";
    /**
     * Intent key for a message shown as soon as the screen opens; updateCredentials puts the
     * credentials warning here.
     */
    protected static final String EXTRA_ERRORMESSAGE = BuildConfig.APPLICATION_ID +".EXTRA_ERRORMESSAGE";
    private TextView mStatusMessage;
    private EditText mUsername;
    private EditText mPassword;
    private Button mActionButton;
    /**
     * Becomes true when the start intent carries an account name, which means credentials are
     * being updated; setEnabled then keeps the username field locked.
     */
    private boolean mIsUpdating = false;
    private AuthenticationContract.Presenter mPresenter;
    /**
     * Cleared when the screen is opened from the share flow, so loginSuccess returns a
     * CacheLoaderActivity intent instead of the startup intent.
     */
    private boolean doStartMainAfterSuccess = true;

    // Toggles the username field between phone and e-mail input
    private void handleSearchIconClick(EditText editText){

        // Any type other than phone, including the e-mail type set below, switches to phone, so
        // repeated clicks alternate between the two; each branch refocuses and asks for the
        // keyboard.
        if (editText.getInputType() != InputType.TYPE_CLASS_PHONE){
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
            editText.requestFocus();
            forceShowKeyboard(editText);
        }
        else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editText.requestFocus();
            forceShowKeyboard(editText);
        }
    }

    private void forceShowKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request, and the system may choose not to show the keyboard.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Reports the time of every touch or key event to the presenter; onResume reports a time
        // as well.
        mPresenter.userInteracted(System.currentTimeMillis());
    }

    @Override
    protected void onCreate(final Bundle bundle)
    {
        LOG.info("AuthenticationActivity 2 in onCreate");
        super.onCreate(bundle);

        Intent startIntent = getIntent();
        // Read before anything else so the success path knows which activity to return.
        if (startIntent.getBooleanExtra(AuthenticationService.EXTRA_FROM_SHARE, false)){
            doStartMainAfterSuccess = false;
        }

        mPresenter = new AuthenticationPresenter(this);

        // The presenter needs its client before any loginRequested call; both labels are passed as
        // the literal "UNKNOWN".
        mPresenter.initClient(ValtatixApplication.getAPIClient(), "UNKNOWN", "UNKNOWN");


        // The platform requires window features to be requested before setContentView, so this
        // order cannot be swapped.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.authenticationlayout);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);

        View content = getWindow().getDecorView();
        // Hides the navigation and status bars; sticky immersive lets them appear briefly on a
        // swipe and then hide again, and onResume applies the same flags again.
        content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        mUsername = findViewById(R.id.login_username);
        mUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mUsername.setNextFocusForwardId(R.id.login_password);
        // Returning false lets the default IME handling run after focus moves to the password
        // field.
        mUsername.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT){
                mPassword.requestFocus();
            }
            return false;
        });

        // Handle input from keyboard
        mPassword = findViewById(R.id.login_password);
        // The keyboard's GO action submits the same trimmed values as the login button.
        mPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO)
                login(mUsername.getText().toString().trim(), mPassword.getText().toString().trim());
            return false;
        });

        mStatusMessage = findViewById(R.id.login_errormessage);

        ImageButton button = findViewById(R.id.right_button);

        // Only the "valtatix" flavor tints the dialpad icon. This build's FLAVOR is "timesky", so
        // the layout's own icon stays.
        if (BuildConfig.FLAVOR.compareTo("valtatix") == 0) {
            Drawable dialDrawable = ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_dialpad_white_24dp, getResources().getColor(R.color.apptheme_base_color));
            button.setImageDrawable(dialDrawable);
        }

        button.setOnClickListener(v -> handleSearchIconClick(mUsername));

        mActionButton = findViewById(R.id.login_button);

        View forgottenPassword = findViewById(R.id.login_forgotten_password);
        forgottenPassword.setOnClickListener(v -> startResetPasswordActivity());

        final Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null)
        {
            // An error message from the caller is shown first, and an account name switches the
            // screen into update mode.
            if (intent.getExtras().containsKey(EXTRA_ERRORMESSAGE))
                setStatusMessage(intent.getStringExtra(EXTRA_ERRORMESSAGE));
            if (intent.getExtras().containsKey(AccountManager.KEY_ACCOUNT_NAME))
                mIsUpdating = true;
        }
        if (mIsUpdating){
            // In update mode the username is filled in and locked, so focus goes straight to the
            // password.
            if (intent != null && intent.hasExtra(AccountManager.KEY_ACCOUNT_NAME)){
                mUsername.setText(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                mPassword.requestFocus();
            }
        }

        mActionButton.setOnClickListener(v -> login(mUsername.getText().toString().trim(), mPassword.getText().toString().trim()));

        setEnabled(true);
    }

    /**
     * A null message hides the view, while an empty string leaves it visible but blank.
     */
    private void setStatusMessage(final String message){
        mStatusMessage.setText(message);
        if (message != null)
            mStatusMessage.setVisibility(View.VISIBLE);
        else
            mStatusMessage.setVisibility(View.GONE);
    }

    private void startResetPasswordActivity(){
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        LOG.info("AuthenticationActivity: onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs = Utils.getSharedPreferences(this);
        // Saves a non-empty username and otherwise removes the key, so onResume restores only the
        // last non-empty entry.
        if ( mUsername != null && mUsername.getText() != null && !mUsername.getText().toString().isEmpty()) {
            prefs.edit().putString("tvx-temp-username", mUsername.getText().toString()).apply();
        }
        else if ( prefs.contains("tvx-temp-username")){
            prefs.edit().remove("tvx-temp-username").apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.userInteracted(System.currentTimeMillis());
        View content = getWindow().getDecorView();
        content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        SharedPreferences prefs = Utils.getSharedPreferences(this);
        // onResume runs after onCreate, so a saved temporary username replaces the account name
        // prefilled from the intent.
        if ( mUsername != null && prefs.contains("tvx-temp-username")){
            mUsername.setText(prefs.getString("tvx-temp-username", ""));
        }
    }

    private void login(final String username, final String password)
    {
        LOG.info("AuthenticationActivity: login");

        // Inputs stay disabled while the request is in flight; loginFailed and loginSuccess enable
        // them again.
        setEnabled(false);
        setStatusMessage(getString(R.string.logging_in));
        mPresenter.loginRequested(username, password);
    }

    @Override
    public void loginFailed(String errorMessage) {
        // A null message from the presenter falls back to the generic credentials warning.
        if (errorMessage == null){
            setStatusMessage(getString(R.string.warning_credentials));
        } else {
            setStatusMessage(errorMessage);
        }
        setEnabled(true);

    }

    @Override
    public void loginSuccess(final String extensionEntityKey, final String sessionId) {
        // The account name is the extension entity key and the auth token is the session id, under
        // the type this app registers.
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, extensionEntityKey);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AuthenticationService.ACCOUNT_TYPE);

        intent.putExtra(AccountManager.KEY_AUTHTOKEN, sessionId);
        intent.putExtra(AuthenticationService.EXTRA_AUTHENTICATION_SUCCESSFUL, true);

        // KEY_INTENT names the activity to open next; the startup intent gets
        // FLAG_ACTIVITY_NEW_TASK.
        if (doStartMainAfterSuccess) {
            Intent i = Utils.getStartupIntent(this);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AccountManager.KEY_INTENT, i);
        }else{
            Intent intentExtra = new Intent(AuthenticationActivity.this, CacheLoaderActivity.class);
            intentExtra.putExtra(AuthenticationService.EXTRA_FROM_SHARE, true);
            intent.putExtra(AccountManager.KEY_INTENT, intentExtra);
        }

        if (Utils.isSonySmartPhone()) {
            LOG.trace("LOGGED IN SUCCESSFULLY");
        }
        // AccountAuthenticatorActivity passes these extras to the authenticator response when it
        // finishes, and setResult also returns them to a caller waiting for a result.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        setEnabled(true);
        SubscriberErrorHandler.okRequest(this);
        StatisticsHelper.logLogin(extensionEntityKey,true);
        finish();
    }

    private void setEnabled(final boolean enabled)
    {
        mActionButton.setEnabled(enabled);
        // In update mode the username stays disabled even when enabled is true.
        mUsername.setEnabled(mIsUpdating ? false : enabled);
        mPassword.setEnabled(enabled);
    }
}
