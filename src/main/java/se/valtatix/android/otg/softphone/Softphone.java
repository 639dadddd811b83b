/*
 * Base for a SIP softphone Android service: subclasses implement profile setup, call control and
 * call-state queries, while this class handles binding, a started flag and a device capability
 * check. Clients bind, get the service object through SoftphoneBinder, and then call the abstract
 * operations directly. The static started flag is shared by every instance in the process; it is
 * set on create and on each start command, and cleared on destroy. The ACTION_ constants are
 * intent action names for call and state events.
 */
package se.valtatix.android.otg.softphone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.sip.SipManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal abstract Softphone service.
 */
public abstract class Softphone extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(Softphone.class);
	
	public static final String ACTION_READY_TO_CALL = "se.timetel.android.softphone.READY_TO_CALL";
	public static final String ACTION_ERROR = "se.timetel.android.softphone.ERROR";

    public static final String ACTION_CHANGED = "se.timetel.android.softphone.CHANGED";

    public static final String ACTION_CALL_PREPARING = "se.timetel.android.softphone.CALL_PREPARING";
	public static final String ACTION_RINGING_BACK = "se.timetel.android.softphone.RINGING_BACK";
	public static final String ACTION_CALL_ESTABLISHED = "se.timetel.android.softphone.CALL_ESTABLISHED";
	public static final String ACTION_CALL_HELD = "se.timetel.android.softphone.CALL_HELD";
	public static final String ACTION_CALL_BUSY = "se.timetel.android.softphone.CALL_BUSY";
	public static final String ACTION_CALL_ENDED = "se.timetel.android.softphone.CALL_ENDED";
	public static final String ACTION_HOLD_STATE_CHANGED = "se.timetel.android.softphone.HOLD_STATE_CHANGE";
	public static final String ACTION_RINGING = "se.timetel.android.softphone.RINGING";

	public static final String ACTION_CALLING = "se.timetel.android.softphone.CALLING";

    public static final String ACTION_SPEAKER_MODE_STATE_CHANGED = "se.timetel.android.softphone.SPEAKER_MODE_STATE_CHANGE";

    public static final String EXTRA_NEW_OUTGOING_CALL = "se.timetel.android.SOFTPHONE_NEW_OUTGOING_CALL";

    /**
     * Local binder that hands back the service object itself, so it only serves clients in the
     * same process.
     */
    public class SoftphoneBinder extends Binder {
        public Softphone getService() {
            return Softphone.this;
        }
    }

    /**
     * One binder per service instance, returned for every bind.
     */
    private final IBinder mBinder = new SoftphoneBinder();
    
    /**
     * Replaces the SIP profile with the given credentials; what enable and the restart callback do
     * is left to the subclass.
     */
    public abstract void setupProfile(SIPCredentials new_settings, boolean enable, Runnable restart);
    public abstract void clearCall();
    public abstract boolean makeCall(String number);
    public abstract boolean endCall();
    public abstract boolean holdCall();
    public abstract boolean unholdCall();
    public abstract boolean setSpeaker(boolean on);
    public abstract boolean toggleMute();
    public abstract boolean isHolding();
    public abstract boolean isInCall();
    public abstract boolean isMuted();
    
    public abstract boolean isSpeakerModeEnabled();

    /**
     * @return true if there are a call with a registered profile.
     */
    public abstract boolean hasCall();
    public abstract boolean hasProfile();
    public abstract boolean isCallInProgress();

    public abstract void showHeadsUpNotification();
    public abstract String getTalkingTo();
    public abstract Date getCallStartTime();
    public abstract void sendDtmf(int key);
    public abstract boolean closeProfile();
    public abstract void clearAllProfiles();

    public abstract void stop();
    
    /**
     * Static, so it tracks whether any softphone service object is alive rather than one
     * particular instance.
     */
    protected static boolean mSoftphoneStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSoftphoneStarted = true;
    }

    @Override
    public void onDestroy() {
    	// The flag is cleared before the subclass teardown in stop() runs, so isSoftphoneStarted
    	// already reports false during teardown.
    	mSoftphoneStarted = false;
    	stop();
        super.onDestroy();
    }

    public static boolean isSoftphoneStarted() {
        return mSoftphoneStarted;
    }

    //Important: has to respond with START_STICKY so that it is sent again to the service with null intent when the service is killed
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every start request as well as in onCreate; the intent, flags and startId are not
        // used.
        mSoftphoneStarted = true;
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Check if the SIP API is supported on the current device.
     * @return true if the current device support the SIP API.
     */
    public static boolean isSupported(Context context) {
        // SIP calling needs both VoIP and the SIP API; if either is missing the answer is false
        // and the network is not checked.
        boolean isSipSupported = SipManager.isVoipSupported(context);
        if (isSipSupported && SipManager.isApiSupported(context)) {
            boolean isOnWifi;
            // When SIP is not limited to Wi-Fi, any connection is enough. Example: VoIP and the
            // API are supported and Wi-Fi-only is set; with mobile data active this returns false,
            // and the same device on Wi-Fi returns true.
            if (!SipManager.isSipWifiOnly(context)) {
                return true;
            } else {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();

                // No active network gives false. Otherwise only Wi-Fi counts, and the result
                // reflects the current connection only.
                isOnWifi = ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
                return isOnWifi;
            }
        } else {
            return false;
        }
    }
}
