/*
 * Reads the connectivity and telephony system services through Unity's current activity and
 * reports the results as plain booleans and strings that Unity can call statically. Every
 * connectivity query starts from getNetworkInfo, which fetches the active network; the boolean and
 * string queries treat a null or disconnected result as offline. Mobile subtypes are mapped by two
 * parallel switches, one giving a generation label and one giving a fast or slow verdict, so
 * adding a subtype means editing both. No state is kept between calls.
 */
package com.callalin.fxm.androidconnectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

/**
 * Static wrapper around the Android connectivity and telephony services.
 * Can respond to static calls from unity3d.
 */
public class AndroidConnectivity {
	
	// ------------------------------------------------------------------
	// Extern methods
	// ------------------------------------------------------------------

	public static NetworkInfo getNetworkInfo () {
		// The service is looked up on every call, so each query uses the activity current at that
		// moment; UnityPlayer.currentActivity must be set before any of these methods run.
		ConnectivityManager connectivityManager = 
			(ConnectivityManager) UnityPlayer.currentActivity.
			getSystemService (android.content.Context.CONNECTIVITY_SERVICE);
		// This can be null when no network is active, which is why every caller below checks for
		// null first.
		return connectivityManager.getActiveNetworkInfo ();
	}

	public static String getNetworkOperatorName() {
		// Reports the operator of the network the device is registered on, which can differ from
		// the SIM's operator returned by getSimOperatorName, for example when roaming.
		TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}


	public static String getSimOperatorName() {
		TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimOperatorName();
	}

	public static boolean isConnected () {
		NetworkInfo info = getNetworkInfo ();
		// A null result means there is no active network, so it reads as disconnected instead of
		// throwing.
		return info != null && info.isConnected ();
	}
	
	public static boolean isConnectedWifi () {
		NetworkInfo info = getNetworkInfo ();
		// A connected mobile link returns false here; only a connected network of Wi-Fi type
		// returns true.
		return (info != null && 
			info.isConnected () && info.getType () == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isConnectedMobile () {
		NetworkInfo info = getNetworkInfo ();
		return (info != null && 
			info.isConnected () && info.getType () == ConnectivityManager.TYPE_MOBILE);
	}
	
	@SuppressWarnings ("deprecation")
	public static boolean isConnectedFast () {
		NetworkInfo info = getNetworkInfo ();
		// Passes the active network's type and subtype to isConnectionFast; an offline device
		// yields false without consulting it.
		return (info != null && 
			info.isConnected () && 
			isConnectionFast (info.getType (), info.getSubtype ()));
	}
	
	/**
	 * Describes the type of the connected network.
	 * @return the network description, or "UNREACHABLE" when not connected
	 */
	@SuppressWarnings ("deprecation")
	public static String getConnectedNetworkType () {
		NetworkInfo info = getNetworkInfo ();
		// Any connected network goes through determineConnectedNetworkByString, so a connected
		// type other than Wi-Fi or mobile comes back as UNKNOWN rather than UNREACHABLE.
		return (info != null && info.isConnected ())
			? determineConnectedNetworkByString (info.getType (), info.getSubtype ())
			: "UNREACHABLE";
	}

	/**
	 * Builds a label in the form generation; subtype, for example TYPE_MOBILE with
	 * NETWORK_TYPE_HSDPA gives "3G; HSDPA", while Wi-Fi gives "WIFI" whatever the subtype.
	 */
	public static String determineConnectedNetworkByString (int type, int subType){
		// Stays UNKNOWN for any type other than Wi-Fi or mobile.
		String typeStr = "UNKNOWN";
		if (type == ConnectivityManager.TYPE_WIFI) {
			typeStr = "WIFI";
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			switch (subType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					typeStr = "2G; 1xRTT"; break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					typeStr = "2G; CDMA"; break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					typeStr = "2G; EDGE"; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					typeStr = "3G; EVDO_0"; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					typeStr = "3G; EVDO_A"; break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					typeStr = "2G; GPRS"; break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					typeStr = "3G; HSDPA"; break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					typeStr = "3G; HSPA"; break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					typeStr = "3G; HSUPA"; break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					typeStr = "3G; UMTS"; break;
				
				// These four subtypes are labelled LTE, and isConnectionFast rates each of them
				// fast.
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					typeStr = "LTE; EHRPD"; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					typeStr = "LTE; EVDO_B"; break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					typeStr = "LTE; HSPAP"; break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					typeStr = "LTE; LTE"; break;
					
				case TelephonyManager.NETWORK_TYPE_IDEN:
					typeStr = "2G; IDEN"; break;
				// Any subtype not listed above falls through to UNKNOWN along with
				// NETWORK_TYPE_UNKNOWN.
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					typeStr = "UNKNOWN"; break;
			}
		}		
		return typeStr;
	}

	/**
	 * Rates Wi-Fi and the mobile subtypes labelled 3G or LTE as fast, and everything else as slow,
	 * including 2G subtypes, unknown subtypes and other network types. For example, TYPE_MOBILE
	 * with NETWORK_TYPE_EDGE sets the flag to true, so the method returns false.
	 */
	public static boolean isConnectionFast (int type, int subType) {
		// Starting at true makes any type other than Wi-Fi or mobile count as slow.
		boolean canNetworkTypeBeRestrictedFromUpdates = true;
		if (type == ConnectivityManager.TYPE_WIFI) {
			canNetworkTypeBeRestrictedFromUpdates = false;
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			switch (subType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					canNetworkTypeBeRestrictedFromUpdates = true; break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					canNetworkTypeBeRestrictedFromUpdates = true; break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					canNetworkTypeBeRestrictedFromUpdates = true; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					canNetworkTypeBeRestrictedFromUpdates = true; break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
				
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					canNetworkTypeBeRestrictedFromUpdates = false; break;
					
				case TelephonyManager.NETWORK_TYPE_IDEN:
					canNetworkTypeBeRestrictedFromUpdates = true; break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					canNetworkTypeBeRestrictedFromUpdates = true; break;
			}
		}		
		// The flag is true for slow networks, so it is negated to answer whether the link is fast.
		return !canNetworkTypeBeRestrictedFromUpdates;
	}
}
