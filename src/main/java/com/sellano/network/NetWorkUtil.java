/*
 * Classifies the device's current connection as a small integer code and finds a local IP address.
 * getNetworkInfo asks ConnectivityManager for the active network. It returns -1 for Wi-Fi, passes
 * mobile networks to getMobileNetworkInfo for a subtype code from 1 to 4, and returns 3 for any
 * other transport. getLocalIpAddress walks the network interfaces separately from that
 * classification.
 */
package com.sellano.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetWorkUtil {
	/**
	 * 
	 * @param context
	 * @return 0: 无网络状态，-1：WIFI状态，1: 移动网络类型中的2G，2：EDGE，3：移动网络类型中的3G或其他网络类型，4：移动网络类型中的4G
	 */
	public static int getNetworkInfo(Context context)
	{
		int netType = 0;
		ConnectivityManager mConnectivityManager;

		mConnectivityManager = (ConnectivityManager)context.
							   getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mActiveNetInfo = mConnectivityManager.getActiveNetworkInfo();

		// No active network yields 0, and the early return keeps getType from being called on
		// null.
		if(mActiveNetInfo == null)
			return  0;

		int nType = mActiveNetInfo.getType();

		if (nType == ConnectivityManager.TYPE_WIFI)
			netType = -1;
		else if(nType == ConnectivityManager.TYPE_MOBILE)
			netType = getMobileNetworkInfo(mActiveNetInfo);
		else
			netType = 3;

		return netType;
	}

	private static int getMobileNetworkInfo(NetworkInfo info)
	{
		int subtype = info.getSubtype();

		System.out.println("网络类型为:" + subtype);

		// A GPRS connection returns 1, an LTE one returns 4 and a 1xRTT one returns 3. Any subtype
		// not listed, including UNKNOWN, falls back to 1.
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
            return 1;

		case TelephonyManager.NETWORK_TYPE_EDGE:
			return 2;

		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return 3;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return 4;

		case TelephonyManager.NETWORK_TYPE_UNKNOWN: // 未知
			return 1;
		default:
			return 1;

		}

	}

	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first address, in enumeration order, that is neither loopback
					// nor link-local, and it may be IPv4 or IPv6. Null means no such address was
					// found or listing the interfaces failed.
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}
}
