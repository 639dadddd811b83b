/*
 * When the button is pressed, sends the trimmed username to the APIClient's password reset and
 * shows the outcome in the status line: a fixed "sent" text on success, otherwise the message the
 * client passed back.
 */
package se.valtatix.android.otg.accountreset;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ValtatixApplication;

/**
 * Asks the server to send a new password to a username.
 */
public class ResetPasswordActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.resetpasswordlayout);
        final EditText username = findViewById(R.id.reset_username);
        final TextView status = findViewById(R.id.reset_status);
        // Each press sends a new request, and the field is read at click time rather than when the
        // screen was created.
        findViewById(R.id.reset_button).setOnClickListener(v ->
                ValtatixApplication.getAPIClient().resetPassword(username.getText().toString().trim(),
                        (success, message) -> status.setText(success ? getString(R.string.reset_password_sent) : message)));
    }
}
