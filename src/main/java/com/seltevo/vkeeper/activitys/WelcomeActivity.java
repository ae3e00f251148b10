/*
 * Shows the app's welcome screen, either a swipeable three-page guide or a fixed layout depending
 * on Config.BOOT_SWITCH, and then moves on to the next screen. When Config.vpn_portal_flag is set,
 * it first starts the shared PortalAndroidClient with the Wi-Fi IP, the Wi-Fi MAC and the stored
 * credentials. It also gives the client a callback that stores and rebuilds its WebRedirection in
 * the "Redirection" preferences. Navigation waits for the storage permission and then for a
 * 3-second delay, and nextActivity picks TabActivity or HintActivity before finishing this screen.
 */
package com.seltevo.vkeeper.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.WebRedirection;

import com.seltevo.vkeeper.Config;
import com.seltevo.vkeeper.FindEulator;
import com.seltevo.vkeeper.PortalAndroidClient;
import com.seltevo.vkeeper.R;
import com.seltevo.vkeeper.logback.LogConfigurator;
import com.seltevo.vkeeper.view.MyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeActivity extends Activity implements ViewPager.OnPageChangeListener {
	private final Logger logger = LoggerFactory.getLogger(WelcomeActivity.class);
	public static CountDownTimer timer = null;
	final int isonline_timeout=10;
	/**
	 * Singleton instance, so the callback and credentials handed over in onCreate stay with the
	 * client after this activity finishes.
	 */
	PortalAndroidClient client = PortalAndroidClient.getInstance();
	private LinearLayout layout;
	/**
	 * Kept index-aligned with views: dot i belongs to page i, which onPageSelected relies on.
	 */
	private List<View> viewPoints = new ArrayList<View>();
	private List<View> views = new ArrayList<View>();
	private ViewPager pager;
	private MyPagerAdapter adapter;
	
	private Handler handler = new Handler();
	private int mCount = 0;
	private boolean isAuto = true;
	/**
	 * Request codes only tell the branches of onRequestPermissionsResult apart; any other code
	 * goes to the superclass.
	 */
	private static final int MY_PERMISSIONS_REQUEST_PHONE = 1;
	private static final int MY_WRITE_EXTERNAL_STORAGE = 2;

	private boolean isThreadStart = false;
	private int count = 5;
	/**
	 * Persistence hooks for the portal client: a redirection is flattened into seven keys in the
	 * private "Redirection" file and rebuilt from the same keys.
	 */
	private PortalAndroidClient.SaveCallBack saveCallBack = new PortalAndroidClient.SaveCallBack(){


		@Override
		public void saveRedirection(WebRedirection mWebRedirection) {
			// A null redirection clears every key, so a later getRedirection builds a Scheme with
			// null fields and port 0 rather than returning null.
			if(mWebRedirection==null) {
				SharedPreferences preferences = getSharedPreferences("Redirection", MODE_PRIVATE); // 只能被本应用访问
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("Redirect_uri", null);
				edit.putString("Scheme_type", null);
				edit.putString("Scheme_host", null);
				edit.putString("Scheme_ip", null);
				edit.putInt("Scheme_port", 0);
				edit.putString("Scheme_version", null);
				edit.putString("Scheme_uri",null);
				edit.commit();
				logger.error("saveRedirection to null");
				return;
			}

			
			// A redirection without a Scheme is rejected and leaves the previously stored values
			// unchanged.
			if (mWebRedirection.getScheme() == null) {
				logger.error("saveRedirection failed,para is null");
				return;
			}
			try {
				SharedPreferences preferences = getSharedPreferences("Redirection", MODE_PRIVATE); // 只能被本应用访问
				SharedPreferences.Editor edit = preferences.edit();
				String Redirect_uri = mWebRedirection.getWebRedirectUrl();
				edit.putString("Redirect_uri", Redirect_uri);
				Scheme mScheme = mWebRedirection.getScheme();
				edit.putString("Scheme_type", mScheme.getScheme());
				edit.putString("Scheme_host", mScheme.getHost());
				edit.putString("Scheme_ip", mScheme.getServer());
				edit.putInt("Scheme_port", mScheme.getPort());
				edit.putString("Scheme_version", mScheme.getVersion());
				edit.putString("Scheme_uri",mScheme.getUri());

				// commit writes synchronously, so the values can be read back right after this
				// call returns.
				edit.commit();
				logger.error("saveRedirection to "+mWebRedirection.toString());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("saveRedirection failed,"+e.toString());
			}
			
		}

		@Override
		public WebRedirection getRedirection() {
			try {
				SharedPreferences preferences = getSharedPreferences("Redirection", MODE_PRIVATE); // 只能被本应用访问

				String Redirect_uri = preferences.getString("Redirect_uri", null); // 获取
				
				
				Scheme mScheme = new Scheme();
				String Scheme_type = preferences.getString("Scheme_type", null);
				String Scheme_host = preferences.getString("Scheme_host", null);
				String Scheme_ip = preferences.getString("Scheme_ip", null);
				int Scheme_port = preferences.getInt("Scheme_port", 0);
				String Scheme_version = preferences.getString("Scheme_version", null);
				String Scheme_uri = preferences.getString("Scheme_uri", null);

				mScheme.setScheme(Scheme_type);
				mScheme.setHost(Scheme_host);
				mScheme.setServer(Scheme_ip);
				mScheme.setPort(Scheme_port);
				mScheme.setVersion(Scheme_version);
				mScheme.setUri(Scheme_uri);
				WebRedirection mWebRedirection = new WebRedirection(mScheme, Redirect_uri);

				logger.error("getRedirection is "+mWebRedirection.toString());

				return mWebRedirection;
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("getRedirection failed,"+e.toString());
				return null;
			}
		}

		// Only logs; the login result and status code are not used here.
		public void sendUpdateMessage(PortalAndroidClient.LoginResult mLoginResult, int ok) {
			logger.error("sendUpdateMessage************");
		}

		@Override
		public void setContext(String context) {

		}

		@Override
		public String getContext() {

			return null;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The callback is attached before init so it is already in place while init runs.
		if( Config.vpn_portal_flag ) {
			client.setSaveCallBack(saveCallBack);
			// Arguments may be empty: the IP and MAC fall back to "" on failure, and the
			// credentials are "" when never stored or null if reading them throws.
			client.init(getLocalIpAddress(), getWifiMacAddress(), getUsername(), getPasswared());
		}

		if(Config.BOOT_SWITCH) {
			setContentView(R.layout.activity_welcome2);
			pager = (ViewPager) findViewById(R.id.vp_viewpager);
			layout = (LinearLayout) findViewById(R.id.ll_points);
			// One page per guide image and one dot per page, the first selected.
			int[] guides = {R.mipmap.guide1, R.mipmap.guide2, R.mipmap.guide3};
			for (int i = 0; i < guides.length; i++) {
				ImageView page = new ImageView(this);
				page.setImageResource(guides[i]);
				views.add(page);
				View point = new View(this);
				// Only the first dot starts in the selected image, matching the pager's initial
				// page 0.
				point.setBackgroundResource(i == 0 ? R.mipmap.button_wifi_click : R.mipmap.button_wifi);
				layout.addView(point);
				viewPoints.add(point);
			}
			// Registered so onPageSelected can move the selected dot as the user swipes.
			pager.setOnPageChangeListener(this);
			adapter = new MyPagerAdapter(this, views);
			pager.setAdapter(adapter);
		}else {
			setContentView(R.layout.activity_welcome);
		}
        logger.error("into TabActivity");
		
	      // 申请请求Permission权限接口
        if (ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // 执行申请获取权限
            ActivityCompat.requestPermissions(WelcomeActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					MY_WRITE_EXTERNAL_STORAGE);
        } else {
			// Permission already granted: wait 3000 ms on the main thread, then leave the welcome
			// screen.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					nextActivity();
				}
			}, 3000);
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
    		int[] grantResults) {
		// This branch also rejects emulators, ending the whole process instead of navigating.
		if (requestCode == MY_PERMISSIONS_REQUEST_PHONE) {
			// 处理请求权限接口
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if(isEulator()){
						logger.error("forbid to run in emulator,exit");
						System.exit(0);


					}else{

						logger.error("into TabActivity 2");
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								nextActivity();
							}
						}, 3000);
					}
			} else {
				logger.error("READ_PHONE_STATE Permission Denied");
				Toast.makeText(WelcomeActivity.this,"READ_PHONE_STATE Permission Denied", Toast.LENGTH_SHORT).show();
			}
		} else if(requestCode==MY_WRITE_EXTERNAL_STORAGE) {
			// Same 3-second deferred navigation as in onCreate, now that the user has granted
			// storage access.
			if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
				logger.error("WRITE_EXTERNAL_STORAGE Permission allowed");
				//Permission Granted
				logger.error("into TabActivity");
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						nextActivity();
					}
				}, 3000);

			}else {
				logger.error("WRITE_EXTERNAL_STORAGE Permission Denied");
				//Permission Denied
				Toast.makeText(WelcomeActivity.this,"WRITE_EXTERNAL_STORAGE Permission Denied", Toast.LENGTH_SHORT).show();
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	private void nextActivity() {
		// The delayed runnable can fire after the activity has already been finished, so
		// navigation is skipped then.
		if (isFinishing()) {
			return; // the user left the welcome screen before its time was up
		}
		String sdkoutDir = Config.myStyle;
		// Logging is configured with Config.myStyle before the next screen starts.
		LogConfigurator.confifure(sdkoutDir);
		
		if( Config.vpn_portal_flag) {
			Intent i = new Intent();
        	i.setClass(WelcomeActivity.this, TabActivity.class);
        	startActivity(i);
		}else {
	        SharedPreferences sp = getSharedPreferences("count", Context.MODE_PRIVATE);
	        // Launch counter in the private "count" file: 0 means first start, so HintActivity
	        // opens with BOOTFLAG=true; any other value opens TabActivity.
	        int count = sp.getInt("count", 0);
	        // 首次启动进入学校设置
	        if (count == 0) {
	        	Intent i = new Intent();
	        	i.setClass(WelcomeActivity.this, HintActivity.class);
				i.putExtra("BOOTFLAG",true);
	        	startActivity(i);
			} else {
				Intent i = new Intent();
				i.setClass(WelcomeActivity.this, TabActivity.class);
	        	startActivity(i);
	        }
	        
	        SharedPreferences.Editor editor = sp.edit();
	        // The counter is raised after every non-portal launch, e.g. 0 becomes 1, so only the
	        // very first launch shows HintActivity.
	        count++;
	        editor.putInt("count", count);
	        editor.commit();
       
		}
		
	    // Finishing removes the welcome screen, so Back from the next screen does not return here.
	    finish();
	}

	/**
	 * Short-circuit OR: returns true as soon as any one FindEulator check reports an emulator
	 * trait, and false only when all of them are false.
	 */
	public boolean isEulator(){
	FindEulator eulator = new FindEulator(this);
	return eulator.hasEmulatorBuild() ||
				eulator.hasKnownDeviceId() ||
				eulator.hasKnownImsi() ||
				eulator.hasKnownPhoneNumber() ||
				eulator.hasKnownSerialNumber() ||
				eulator.hasPipes() ||
				eulator.hasGenyFiles() ||
				eulator.hasQEmuDrivers() ||
				eulator.hasQEmuProps() ||
				eulator.isOperatorNameAndroid() ;
		}

		@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returns "" if anything here throws, for example when the Wi-Fi service is unavailable.
	 */
	private String getLocalIpAddress() {
		String ipString = "";
		try {

			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			// The int holds the first octet in its lowest byte, so 0x0101A8C0 becomes 192.168.1.1.
			ipString = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);

		} catch (Exception e) {

		}
		return ipString;
	}

	private String getWifiMacAddress() {
		String macString;
		try {
			WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();

			if (wifiInfo != null) {
				// Colons become dashes, e.g. "aa:bb:cc:dd:ee:ff" becomes "aa-bb-cc-dd-ee-ff"; a
				// null address throws here and ends up as "" in the catch.
				macString = wifiInfo.getMacAddress().replaceAll(":", "-");
			} else {
				macString = "";
			}

		} catch (Exception e) {
			macString = "";
		}
		return macString;
	}

	private String getUsername() {
		String username = null;
		try {
			SharedPreferences preferences = getSharedPreferences("Credentials", MODE_PRIVATE); // 只能被本应用访问
			if (preferences != null) {
				// Returns "" when no username was ever stored, and null if reading throws.
				username = preferences.getString("Credentials_username", ""); // 获取
			}
		} catch (Exception e) {
			username = null;
			e.printStackTrace();
			logger.error("getUsername failed,"+e.toString());
		}

		logger.error("getUsername return__" + username);
		return username;
	}

	private String getPasswared() {
		String passward = null;
		try {
			SharedPreferences preferences = getSharedPreferences("Credentials", MODE_PRIVATE); // 只能被本应用访问
			if (preferences != null) {
				// Same fallbacks as getUsername: "" when nothing was stored, null on an exception.
				passward = preferences.getString("Credentials_passward", ""); // 获取
			}
		} catch (Exception e) {
			passward = null;
			e.printStackTrace();
			logger.error("getPasswared failed,"+e.toString());
		}
		// Only null or a mask is logged, never the password itself.
		logger.error("getPasswared return__" + (passward == null ? "null" : "******"));
		return passward;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		
	}

	@Override
	public void onPageSelected(int position) {
		// 当前页的导航点设为选中，其余为未选中
		for (int i = 0; i < viewPoints.size(); i++) {
			if (position == i) {
				viewPoints.get(i).setBackgroundResource(R.mipmap.button_wifi_click);
			} else {
				viewPoints.get(i).setBackgroundResource(R.mipmap.button_wifi);
			}
		}
	}

	@Override
	public void onDestroy() {
		logger.error("onDestroy");
		super.onDestroy();
	}
}
