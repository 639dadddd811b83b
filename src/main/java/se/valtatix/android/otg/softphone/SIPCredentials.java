package se.valtatix.android.otg.softphone;

/** The SIP settings that Softphone.setupProfile takes. */
public class SIPCredentials {
}
