package com.seltevo.vkeeper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one Wi-Fi receiver of the app. Each getInstance call replaces the callback, so the latest
 * caller is the one told about Wi-Fi off (wifiClosed) and connections (wifiChanged with the
 * Wi-Fi IPv4 address as a dotted string).
 */
public class WifiMonitor extends BroadcastReceiver {

	private final Logger logger = LoggerFactory.getLogger(WifiMonitor.class);
	private static WifiMonitor instance;
	private WifiCallBack callBack;

	public static synchronized WifiMonitor getInstance(WifiCallBack callBack) {
		if (instance == null) {
			instance = new WifiMonitor();
		}
		instance.callBack = callBack;
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			logger.debug("wifi state {}", state);
			if (state == WifiManager.WIFI_STATE_DISABLED) {
				callBack.wifiClosed();
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info != null && info.isConnected()) {
				WifiManager wifiManager = (WifiManager) context.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				int i = wifiManager.getConnectionInfo().getIpAddress();
				String address = (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
						+ (i >> 24 & 0xFF);
				logger.debug("wifi connected, address {}", address);
				callBack.wifiChanged(address);
			}
		}
	}

}
