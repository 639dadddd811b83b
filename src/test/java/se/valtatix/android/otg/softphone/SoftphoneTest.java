/*
 * Tests the shared behaviour of Softphone through a concrete subclass. It covers a static started
 * flag that follows the service's life, a binder that hands back the service, and isSupported
 * reading the device's SIP features.
 */
package se.valtatix.android.otg.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.pm.PackageManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SoftphoneTest {
    /** The app's softphones extend Softphone; this one only counts stop(). */
    public static class TestSoftphone extends Softphone {
        /**
         * Counts the calls to stop; the other overrides return fixed values, so only the base
         * class's own logic is exercised.
         */
        int mStops;

        @Override public void stop() { mStops++; }
        @Override public void setupProfile(SIPCredentials new_settings, boolean enable, Runnable restart) { }
        @Override public void clearCall() { }
        @Override public boolean makeCall(String number) { return false; }
        @Override public boolean endCall() { return false; }
        @Override public boolean holdCall() { return false; }
        @Override public boolean unholdCall() { return false; }
        @Override public boolean setSpeaker(boolean on) { return false; }
        @Override public boolean toggleMute() { return false; }
        @Override public boolean isHolding() { return false; }
        @Override public boolean isInCall() { return false; }
        @Override public boolean isMuted() { return false; }
        @Override public boolean isSpeakerModeEnabled() { return false; }
        @Override public boolean hasCall() { return false; }
        @Override public boolean hasProfile() { return false; }
        @Override public boolean isCallInProgress() { return false; }
        @Override public void showHeadsUpNotification() { }
        @Override public String getTalkingTo() { return null; }
        @Override public Date getCallStartTime() { return null; }
        @Override public void sendDtmf(int key) { }
        @Override public boolean closeProfile() { return false; }
        @Override public void clearAllProfiles() { }
    }

    @Test
    public void serviceLifeSetsTheStartedFlagAndBindsItself() {
        ServiceController<TestSoftphone> controller = Robolectric.buildService(TestSoftphone.class).create();
        TestSoftphone softphone = controller.get();
        // create alone sets the static started flag.
        assertTrue(Softphone.isSoftphoneStarted());

        // onBind accepts a null intent and returns a SoftphoneBinder whose getService gives this
        // service.
        Softphone.SoftphoneBinder binder = (Softphone.SoftphoneBinder) softphone.onBind(null);
        assertSame(softphone, binder.getService());
        // A second bind returns the same binder object, not a new one.
        assertSame(binder, softphone.onBind(null));

        controller.destroy();
        assertFalse(Softphone.isSoftphoneStarted());
        // destroy clears the flag and calls stop exactly once.
        assertEquals(1, softphone.mStops);
        // A later start command returns START_STICKY, which asks Android to recreate the service
        // if it is killed. It also sets the flag again, even on a destroyed instance.
        assertEquals(Service.START_STICKY, softphone.onStartCommand(null, 0, 1));
        assertTrue(Softphone.isSoftphoneStarted());
    }

    @Test
    public void isSupportedNeedsBothSipFeatures() {
        Application app = RuntimeEnvironment.getApplication();
        // With no SIP feature, and then with only VoIP declared, the device counts as unsupported;
        // both features together are needed.
        assertFalse(Softphone.isSupported(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        assertFalse(Softphone.isSupported(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        assertTrue(Softphone.isSupported(app));
    }
}
