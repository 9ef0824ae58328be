package com.sellano.network;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wraps the system WifiManager to switch Wi-Fi on or off and to hold a single Wi-Fi lock. The lock
 * is created lazily and set back to null on release, so an acquire after a release builds a fresh
 * lock.
 */
public class Wifi
{
	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock = null;
	
	public Wifi(Context context)
	{
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	
	/*
	 * 打开WIFI
	 */
	public void OpenWifi()
	{
		if(!mWifiManager.isWifiEnabled())
		{
			mWifiManager.setWifiEnabled(true);
		}
	}									 
	
	/*
	 * 关闭WIFI
	 */
	public void CloseWifi()
	{
		if(mWifiManager.isWifiEnabled())
		{
			mWifiManager.setWifiEnabled(false);
		}
	}
	
	/*
	 * 检查当前WIFI状态
	 */
	public boolean isOpen()
	{
		return mWifiManager.isWifiEnabled();
	}
	
	
	public void AcquireWifiLock()
	{
		// The lock is acquired only on the call that also creates it; when mWifiLock already
		// exists this does nothing.
		if(mWifiLock == null)
		{
			CreatWifiLock();
			mWifiLock.acquire();
		}
	}
	
	public void ReleaseWifiLock()
	{
		if(mWifiLock != null && mWifiLock.isHeld())
		{
			mWifiLock.release();
			mWifiLock = null;
		}
	}
	
	/*
	 * 创建一个WIFILock
	 */
	public void CreatWifiLock()
	{
		if(mWifiLock == null)
		{
			mWifiLock = mWifiManager.createWifiLock("com.sellano");
			mWifiLock.setReferenceCounted(true);
		}
	}
}
