/*
 * Startup screen whose work happens in onResume, so it runs again each time the screen returns to
 * the front. Without an account it asks UserUtils for a sign-in once and closes if that fails.
 * With an account it reads the key stored on it and hands it to ValtatixApplication. It then
 * either shows the key or, when started with EXTRA_FROM_SHARE, closes at once.
 */
package se.valtatix.android.otg.cache;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ValtatixApplication;
import se.valtatix.android.otg.account.AuthenticationService;
import se.valtatix.android.otg.shared.utils.AccountException;
import se.valtatix.android.otg.shared.utils.AccountUtils;
import se.valtatix.android.otg.shared.utils.UserUtils;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

/**
 * The app's startup screen: loads the signed-in account's key, or asks the account system for a
 * sign-in first.
 */
public class CacheLoaderActivity extends Activity {
    private static final Logger LOG = LoggerFactory.getLogger(CacheLoaderActivity.class);

    private TextView mStatus;
    /**
     * Stays true for the life of this instance, so a resume while the sign-in is still pending
     * never sends a second request.
     */
    private boolean mSignInRequested = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mStatus = new TextView(this);
        setContentView(mStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!UserUtils.isUserSignedIn(this)) {
            // Asked once: on success the account system starts the login's next screen for us.
            if (!mSignInRequested) {
                mSignInRequested = true;
                UserUtils.signInUser(this, isSignedIn -> {
                    if (!isSignedIn) {
                        finish();
                    }
                });
            }
            return;
        }
        String key;
        try {
            Account account = AccountUtils.getAccount(this);
            key = AccountManager.get(this).getUserData(account, "ExtensionEntityKey");
            ValtatixApplication.setLoggedInKey(new ExtensionEntityKey(key));
        } catch (AccountException e) {
            LOG.error("Signed-in account vanished", e);
            finish();
            return;
        }
        // A copy opened with this extra only hands control back to the instance that asked for the
        // sign-in. StartTest shows this copy finishing while the first instance goes on to show
        // the key.
        if (getIntent().getBooleanExtra(AuthenticationService.EXTRA_FROM_SHARE, false)) {
            finish();
        } else {
            mStatus.setText(getString(R.string.signed_in_as, key));
        }
    }
}
