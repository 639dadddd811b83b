/*
 * Walks the first launch end to end with Robolectric. The launcher screen requests a sign-in,
 * AccountSystem feeds that request to the authenticator, and the login screen logs in. The
 * launcher, once resumed, then shows the new extension key, and each screen's visible text is
 * printed along the way.
 */
package se.valtatix.android.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.valtatix.android.otg.account.AuthenticationActivity;
import se.valtatix.android.otg.account.AuthenticationService;
import se.valtatix.android.otg.cache.CacheLoaderActivity;

/**
 * The app's start: the launcher opens the startup screen, which asks the account system for a
 * sign-in; a test account logs in, and each screen prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherSignsInAndShowsTheExtension() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user grants the app access to its accounts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The manifest's launcher entry must point at CacheLoaderActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CacheLoaderActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs onResume, which finds no account and sends the sign-in request read below.
        ActivityController<CacheLoaderActivity> launcher = Robolectric.buildActivity(CacheLoaderActivity.class, launch).setup();
        show(launcher.get());

        // Robolectric's AccountManager shadow keeps the options passed to addAccount. The
        // launcher's request carries EXTRA_FROM_SHARE, so the screen that follows the login will
        // close itself.
        Bundle options = shadowOf(AccountManager.get(app)).getNextAddAccountOptions();
        assertTrue(options.getBoolean(AuthenticationService.EXTRA_FROM_SHARE));
        AccountSystem accountSystem = new AccountSystem();
        accountSystem.addAccount(options);
        // The launcher is paused while the login screen is in front, so the resume below runs its
        // onResume again.
        launcher.pause();
        AuthenticationActivity login = accountSystem.openAnswer();
        show(login);

        ((TextView) login.findViewById(R.id.login_username)).setText("0701234567");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        // These credentials log in as ext-1001, as the final assertion shows, and the login screen
        // closes on success.
        assertTrue(login.isFinishing());

        // The login's next screen hands back to the flow that asked for the sign-in.
        Activity next = accountSystem.openAnswer();
        // The copy of CacheLoaderActivity started after the login received EXTRA_FROM_SHARE, so it
        // closed at once instead of showing the key.
        assertTrue(next instanceof CacheLoaderActivity && next.isFinishing());

        launcher.resume();
        show(launcher.get());
        // The content view's first child is the TextView the launcher set as its whole layout.
        assertEquals(app.getString(R.string.signed_in_as, "ext-1001"),
                ((TextView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0)).getText());
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView());
    }

    /**
     * Prints visible TextViews, input fields included, and shows an empty field by its hint in
     * brackets. It walks into ViewGroups, skips hidden subtrees entirely and ignores all other
     * views.
     */
    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
