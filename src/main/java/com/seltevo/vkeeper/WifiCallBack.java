package com.seltevo.vkeeper;

/**
 * Listener for Wi-Fi events; wifiChanged receives the new SSID.
 */
public interface WifiCallBack {

	void wifiClosed();// the wifi is closed.

	void wifiChanged(String ssid);// the wifi is changed.

}
