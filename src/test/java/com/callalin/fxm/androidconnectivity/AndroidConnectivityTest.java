/*
 * Checks AndroidConnectivity's static network queries under Robolectric. Each case sets the shadow
 * ConnectivityManager's active network, then reads back all five answers as one space-joined
 * string. setUp builds a fresh activity for every test and stores it in
 * UnityPlayer.currentActivity before any query runs. The last test needs no device state: it
 * compares the two pure helpers over every type and subtype pair.
 */
package com.callalin.fxm.androidconnectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidConnectivityTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        // Each test gets a new activity, so a network or operator name set on its shadowed
        // services does not carry into the next test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private String answersFor(NetworkInfo info)
    {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The order is connected, wifi, mobile, fast, label, so "true false true false 2G; GPRS"
        // reads as a connected, slow mobile network.
        return AndroidConnectivity.isConnected() + " " + AndroidConnectivity.isConnectedWifi() + " "
                + AndroidConnectivity.isConnectedMobile() + " " + AndroidConnectivity.isConnectedFast() + " "
                + AndroidConnectivity.getConnectedNetworkType();
    }

    private static NetworkInfo network(NetworkInfo.State state, int type, int subType)
    {
        // Only CONNECTED maps to the CONNECTED detailed state; any other state becomes CONNECTING.
        // The network is always marked available, so only the state decides the answers.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.CONNECTING;
        return ShadowNetworkInfo.newInstance(detailed, type, subType, true, state);
    }

    @Test
    public void answersFollowTheActiveNetwork()
    {
        NetworkInfo.State connected = NetworkInfo.State.CONNECTED;
        assertEquals("true true false true WIFI", answersFor(network(connected, ConnectivityManager.TYPE_WIFI, 0)));
        assertEquals("true false true true 3G; HSDPA",
                answersFor(network(connected, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSDPA)));
        assertEquals("true false true false 2G; GPRS",
                answersFor(network(connected, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS)));
        // A wifi network that is available but still connecting answers exactly as a missing
        // network (null): not connected, not fast, UNREACHABLE.
        assertEquals("false false false false UNREACHABLE",
                answersFor(network(NetworkInfo.State.CONNECTING, ConnectivityManager.TYPE_WIFI, 0)));
        assertEquals("false false false false UNREACHABLE", answersFor(null));
    }

    @Test
    public void operatorNamesComeFromTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("China Mobile");
        shadowOf(telephony).setSimOperatorName("CMCC");
        assertEquals("China Mobile", AndroidConnectivity.getNetworkOperatorName());
        assertEquals("CMCC", AndroidConnectivity.getSimOperatorName());
    }

    @Test
    public void labelAndSpeedAgreeOverEverySubtype()
    {
        // For subtypes 0 to 25 of each type, a label of WIFI or one starting with 3G; or LTE; must
        // match isConnectionFast. For example, mobile with HSDPA is labelled "3G; HSDPA" and must
        // be fast. The assertion message carries type/label, so a failure names the pair that
        // disagreed.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET})
        {
            for (int subType = 0; subType <= 25; subType++)
            {
                String label = AndroidConnectivity.determineConnectedNetworkByString(type, subType);
                boolean fastLabel = label.equals("WIFI") || label.startsWith("3G;") || label.startsWith("LTE;");
                assertEquals(type + "/" + label, fastLabel, AndroidConnectivity.isConnectionFast(type, subType));
            }
        }
    }
}
