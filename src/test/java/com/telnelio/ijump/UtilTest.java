/*
 * Checks two static helpers of Util: email validation against a few sample inputs, and
 * network-type detection. The network case swaps the active network on Robolectric's shadow
 * ConnectivityManager and reads back what Util reports after each swap.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void checkEmail() {
        // One well-formed address passes. An address with nothing after the at sign, one with a
        // space in the local part, and null all fail, so checkEmail must return false on null
        // rather than throw.
        assertTrue(Util.checkEmail("ann.lee@mail.example"));
        assertFalse(Util.checkEmail("ann.lee@"));
        assertFalse(Util.checkEmail("ann lee@mail.example"));
        assertFalse(Util.checkEmail(null));
    }

    @Test
    public void connectionTypeFollowsTheActiveNetwork() {
        // Util gets the application context. The shadow of this same ConnectivityManager is
        // changed below, and each later call to Util reflects the latest change.
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The arguments are the detailed state, the type, subtype 0, available true and state
        // CONNECTED, so only the type differs between this network and the next.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Util.NetConnectionType.WIFI, Util.currentNetConnectionType(context));
        assertTrue(Util.isWifiConnected(context));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Util.NetConnectionType.MOBILE, Util.currentNetConnectionType(context));
        assertFalse(Util.isWifiConnected(context));

        // With no active network at all, the reported type is NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Util.NetConnectionType.NONE, Util.currentNetConnectionType(context));
    }
}
