/*
 * Checked exception that AccountUtils.getAccount throws when no single matching account exists.
 */
package se.valtatix.android.otg.shared.utils;

public class AccountException extends Exception {
    public AccountException(String message) {
        super(message);
    }
}
