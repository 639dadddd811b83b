package android.net.sip;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the part of the device's SIP stack that Android 15's framework no longer has: the
 * three static checks Softphone.isSupported makes, read from the device's features and settings.
 */
public class SipManager {
    public static boolean isVoipSupported(Context context) {
        // Only the VoIP feature is checked here; Android's version also requires isApiSupported.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP);
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isSipWifiOnly(Context context) {
        return context.getResources().getBoolean(com.android.internal.R.bool.config_sip_wifi_only);
    }
}
