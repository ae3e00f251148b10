/*
 * Hosts a two-page tab screen: a ViewPager with a login/broadband page and a settings page,
 * switched by two buttons. onCreate registers a Wi-Fi broadcast receiver whose callbacks show or
 * hide a "network closed" banner. It then either binds to the VPN state service, or sets up the
 * portal client with the local IP, MAC and stored credentials and asks whether the device is
 * online. Results from the portal client and from the VPN version check are posted as Messages to
 * myHandler on the main thread, which swaps fragments and keeps the online state as the
 * "true"/"false" EXTRA_ISONLINE string on the activity's intent. A reported update opens a dialog
 * that downloads the APK and opens the installer only if its signatures match the installed app's.
 */
package com.seltevo.vkeeper.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.WebRedirection;

import com.pgyersdk.crash.PgyCrashManager;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.seltevo.vkeeper.Config;
import com.seltevo.vkeeper.PortalAndroidClient;
import com.seltevo.vkeeper.R;
import com.seltevo.vkeeper.WifiCallBack;
import com.seltevo.vkeeper.WifiMonitor;
import com.seltevo.vkeeper.fragments.BroadbandFragment;
import com.seltevo.vkeeper.fragments.LoginFragment;
import com.seltevo.vkeeper.fragments.SetFragment;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.logic.VpnStateService;

public class TabActivity extends FragmentActivity {

    /**
     * Every message in this class is logged at error level, whatever its severity.
     */
    private final Logger logger = LoggerFactory.getLogger(TabActivity.class);
    private LinearLayout mTab_Llinform;
    private TextView mTab_toolbar;
    private ImageView mTab_Ivinform;
    private WebView mWebView;
    private ImageView btg_Iwifi;
    private TextView btg_Tvwifi;
    private ImageView btg_Iset;
    private TextView btg_Tvset;
    private ViewPager pager_parent;
    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout ll_wifi;
    private LinearLayout ll_set;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the instance being
     * destroyed, so an older activity's destruction cannot null out a newer one.
     */
    public static TabActivity instance;

    private LinearLayout netClose;
    /**
     * Set true by myHandler just before a fragment swap and reset after the commit; if the swap
     * throws it stays true, and onResume then performs the swap again.
     */
    boolean fragmentJump = false;
    /**
     * Created in onCreate only when the portal online check starts; myHandler cancels it on
     * IS_ONLINE_END.
     */
    public ProgressDialog progressDialog = null;
    public int count = 0;

    public static final String VPNSET_PARA = "VPNSET_PARA";
    /**
     * Key of the intent extra holding the online state as the strings "true" or "false"; a missing
     * extra (null) is treated like "false" by onResume and myHandler.
     */
    public static final String EXTRA_ISONLINE = "EXTRA_ISONLINE";

    public static SharedPreferences preferences;
    /**
     * Portal client singleton; its callbacks, IP, MAC and credentials are set only in onCreate's
     * portal branch.
     */
    PortalAndroidClient client = PortalAndroidClient.getInstance();

    /**
     * Returns null before any onCreate and after the current instance's onDestroy.
     */
    public static TabActivity getinstance() {
        return instance;
    }

    /**
     * Used only when Config.vpn_portal_flag is false: bound in onCreate and unbound in onDestroy.
     * On connection the VPN's state is recorded in the intent extra, so pages read the same flag
     * as in portal mode.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.error("onServiceDisconnected");
            PgyCrashManager.unregister();
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.error("onServiceConnected");
            // The cast holds because the binding is made to VpnStateService, whose local binder
            // exposes the service object directly.
            mService = ((VpnStateService.LocalBinder) service).getService();
            if (mService.getState() == (VpnStateService.State.CONNECTED)) {
                logger.error("mService.getState() == VpnStateService.State.CONNECTED");
                getIntent().putExtra(EXTRA_ISONLINE, "true");
            } else {
                logger.error("mService.getState() is " + mService.getState());
                getIntent().putExtra(EXTRA_ISONLINE, "false");
                PgyCrashManager.unregister();
            }
        }
    };
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    public VpnStateService mService;

    /**
     * Receives Wi-Fi events from WifiMonitor and toggles the banner; callers must pass a non-null
     * address.
     */
    private WifiCallBack wifiCallBack = new WifiCallBack() {
        @Override
        public void wifiChanged(String address) {
            if (!address.equals("0.0.0.0")) {
                logger.error("cancelNetClosed#################");
                cancelNetClosed();
            }
        }

        @Override
        public void wifiClosed() {
            String status = getIntent().getStringExtra(EXTRA_ISONLINE);
            // The banner is raised only while page 0 is showing; on page 1 isNetClosed is left
            // untouched, so returning to page 0 shows it only if it was already flagged.
            if (pager_parent.getCurrentItem() == 0) {
                logger.error("showNetClosed#################");
                showNetClosed();
            } else {
                logger.error("showNetClosed not，currItem__" + pager_parent.getCurrentItem());
            }

        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy; events reach wifiCallBack.
     */
    WifiMonitor wifiReceiver = WifiMonitor.getInstance(wifiCallBack);
    /**
     * Remembers whether the banner should be up, so onPageSelected(0) can restore it after page 1
     * hid the view.
     */
    private boolean isNetClosed = false;

    /**
     * netClose is assigned in initViews, so these two helpers must not run before init().
     */
    private void showNetClosed() {
        isNetClosed = true;
        netClose.setVisibility(View.VISIBLE);
    }

    private void cancelNetClosed() {
        isNetClosed = false;
        netClose.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.error("onCreate, fragmentJump is " + fragmentJump);
        super.onCreate(savedInstanceState);
        instance = this;
        // A failed registration is only logged; the screen then gets no Wi-Fi banner updates.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            registerReceiver(wifiReceiver, filter);
            logger.error("registerReceiver wifiReceiver ok");
        } catch (Exception e) {
            logger.error("registerReceiver wifiReceiver failed--" + e.toString());
        }
        // Crash reporting is started and the record-audio permission requested only in this
        // configuration.
        if (Config.PGY_SHOW) {
            PgyCrashManager.register(this);
            requestPermission();
        }
        fragmentJump = false;
        // Both branches call init() first, because everything after, and every callback, touches
        // views or the pager created there.
        if (!Config.vpn_portal_flag) {
            init();
            bindService(new Intent(this, VpnStateService.class), mServiceConnection,
                    Service.BIND_AUTO_CREATE);
        } else {
            init();
            // Callbacks are installed before setIp, setMac, setcredentials and isOnline, so
            // results of the online check reach myHandler.
            client.setSaveCallBack(saveCallBack);
            client.setStateCallBack(callback);
            client.setIp(getLocalIpAddress());
            client.setMac(getWifiMacAddress());
            client.setcredentials(getUsername(), getPasswared());
            // With QR_SWITCH the online check runs only on addresses starting with "100.64"; any
            // other address gets no check and no progress dialog.
            if (Config.QR_SWITCH) {
                if (TabActivity.compareHuBeiIp(getLocalIpAddress())) {
                    // When isOnline returns true, a progress dialog that outside touches cannot
                    // dismiss is shown until myHandler receives IS_ONLINE_END.
                    if (client.isOnline(10, callback)) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setTitle("加载中");
                        progressDialog.setMessage("正在连接服务器，请稍后...");
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }
                }
            } else {
                if (client.isOnline(10, callback)) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle("加载中");
                    progressDialog.setMessage("正在连接服务器，请稍后...");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
            }
        }
        // Runs a version check in both modes, unless new_version already contains Config.version.
        CheckVersion();
    }

    private final int RECORD_AUDIO_REQUEST_CODE = 1;
    private final int TAB_RESULT_CODE = 1;

    /**
     * Asks only when the permission is not yet granted; the answer arrives in
     * onRequestPermissionsResult under RECORD_AUDIO_REQUEST_CODE.
     */
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // 请求录音权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_AUDIO_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            // An empty grantResults array means the request was interrupted, and it is handled
            // like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户同意开启
                Toast.makeText(this, "语音权限已经开启", Toast.LENGTH_SHORT).show();
            } else {
            // 判断是否有权限没通过
            boolean shouldShowRequestPermission =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO);
            // A false rationale flag after a denial means the system will not ask again, so only
            // then is the user told that voice is blocked; a plain denial shows nothing.
            if (!shouldShowRequestPermission) {
                // 用户拒绝开启
                Toast.makeText(this, "语音权限已经被禁止", Toast.LENGTH_SHORT).show();
            }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Config.PGY_SHOW) {
            // The shake listener exists only between onResume and onPause, so shakes are ignored
            // while the screen is in the background.
            PgyFeedbackShakeManager.setShakingThreshold(1000);
            PgyFeedbackShakeManager.register(this);
        }
        // Clearing new_version makes a later CheckVersion send a fresh request instead of showing
        // the up-to-date toast.
        new_version = null;
        if (Config.vpn_portal_flag) {
            String status = getIntent().getStringExtra(EXTRA_ISONLINE);
            logger.error("onResume, fragmentJump is " + fragmentJump + " extra_isonline is"
                    + status);
            // Still true only if a swap in myHandler threw; the stored status chooses the
            // direction, mirroring myHandler's two branches.
            if (fragmentJump) {
                if (status == null || status.equals("false")) {
                    try {
                        getIntent().putExtra(EXTRA_ISONLINE, "false");
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Puts a new LoginFragment into the broadband container, the reverse of
                        // the errcode 0 path in myHandler.
                        ft.replace(R.id.fg_broadband, LoginFragment.newInstance(null, null));
                        ft.commitAllowingStateLoss();
                        logger.error("onResume jump from baoard to  login ok");
                        fragmentJump = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (status != null && status.equals("true")) {
                    logger.error("onResume jump from login to baoard");
                    try {
                        getIntent().putExtra(EXTRA_ISONLINE, "true");
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        // The container id must match the one myHandler uses for the same swap, or
                        // the broadband page lands in a container that is not shown.
                        if (Config.QR_SWITCH) {
                            ft.replace(R.id.fg_login_qr,
                                    BroadbandFragment.newInstance(null, null), null);
                        } else {
                            ft.replace(R.id.fg_login, BroadbandFragment.newInstance(null, null),
                                    null);
                        }
                        ft.commit();
                        logger.error("onResume jump from login to baoard ok");
                        fragmentJump = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Config.PGY_SHOW) {
            PgyFeedbackShakeManager.unregister();
        }
    }

    @Override
    public void onDestroy() {
        logger.error("onDestroy");
        super.onDestroy();
        // Guards against clearing a newer instance that has already replaced this one.
        if (instance == this) {
            instance = null;
        }
        // Unbinds only in VPN mode, matching the bindService call in onCreate; unbinding a
        // connection that was never bound throws.
        if (!Config.vpn_portal_flag) {
            unbindService(mServiceConnection);
        }
        // Unregistering a receiver that failed to register throws IllegalArgumentException, so
        // failures here are only logged.
        try {
            unregisterReceiver(wifiReceiver);
            logger.error("unregisterReceiver wifiReceiver ok");
        } catch (Exception e) {
            logger.error("unregisterReceiver wifiReceiver failed--" + e.toString());
        }
    }

    /**
     * Must run before any view access: it inflates the layout, looks up views, attaches the
     * two-page adapter, then wires clicks that depend on those views.
     */
    private void init() {
        setContentView(R.layout.activity_tab);
        initViews();
        myViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        pager_parent.setAdapter(myViewPagerAdapter);
        addOnClick();
    }

    /**
     * 初始化各种view
     */
    private void initViews() {
        // The "network closed" banner, shown and hidden by showNetClosed and cancelNetClosed.
        netClose = (LinearLayout) findViewById(R.id.netClosed);

        mTab_toolbar = (TextView) findViewById(R.id.mTab_toolbar);
        mTab_Llinform = (LinearLayout) findViewById(R.id.mTab_Llinform);
        mTab_Ivinform = (ImageView) findViewById(R.id.mTab_Ivinform);
        mWebView = (WebView) findViewById(R.id.CA);
        btg_Iwifi = (ImageView) findViewById(R.id.btg_Iwifi);
        btg_Tvwifi = (TextView) findViewById(R.id.btg_Tvwifi);
        btg_Iset = (ImageView) findViewById(R.id.btg_Iset);
        btg_Tvset = (TextView) findViewById(R.id.btg_Tvset);
        pager_parent = (ViewPager) findViewById(R.id.pager_parent);
        ll_wifi = (LinearLayout) findViewById(R.id.btg_wifi);
        ll_set = (LinearLayout) findViewById(R.id.btg_set);
    }

    public static boolean compareHuBeiIp(String ipaddress) {
        if (ipaddress == null || ipaddress.equals("")) {
            return false;
        }
        if (ipaddress.indexOf("100.64") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 给各种按钮添加点击事件
     */
    private void addOnClick() {

        // Tapping the banner opens NetClosedActivity.
        netClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TabActivity.this, NetClosedActivity.class));
            }
        });

        //宽带
        ll_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the page change when page 0 is already showing; the same guard is used for
                // page 1 below.
                if (pager_parent.getCurrentItem() != 0) {
                    pager_parent.setCurrentItem(0, true);
                    logger.error("pager 0");
                }
            }
        });

        //设置
        ll_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pager_parent.getCurrentItem() != 1) {
                    pager_parent.setCurrentItem(1, true);
                    logger.error("pager 1");
                }
            }
        });

        // Page selection, by tap or swipe, updates the toolbar title, icons and text colours. Page
        // 0 restores the banner from isNetClosed; page 1 hides it without changing isNetClosed.
        pager_parent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        logger.error("pager 0");
                        // Shows the inform icon only when online; the offline branch disables
                        // mTab_Llinform and leaves the icon's visibility as it was.
                        if (getIntent().getStringExtra(EXTRA_ISONLINE) != null
                                && getIntent().getStringExtra(EXTRA_ISONLINE).equals("true")) {
                            mTab_Ivinform.setVisibility(View.VISIBLE);
                        } else {
                            mTab_Llinform.setEnabled(false);
                        }
                        if (isNetClosed) {
                            showNetClosed();
                        } else {
                            cancelNetClosed();
                        }
                        mTab_toolbar.setText(R.string.wifi);
                        btg_Iwifi.setBackgroundResource(R.mipmap.button_wifi_click);
                        btg_Iset.setBackgroundResource(R.mipmap.button_set);
                        btg_Tvwifi.setTextColor(getResources().getColor(R.color.colorblue));
                        btg_Tvset.setTextColor(getResources().getColor(R.color.colortexthint));
                        break;
                    case 1:
                        logger.error("pager 1");
                        // Only the view is hidden here, so coming back to page 0 can bring the
                        // banner back.
                        netClose.setVisibility(View.GONE);
                        mTab_Llinform.setEnabled(false);
                        mTab_Ivinform.setVisibility(View.GONE);
                        mTab_toolbar.setText(R.string.set);
                        btg_Iwifi.setBackgroundResource(R.mipmap.button_wifi);
                        btg_Iset.setBackgroundResource(R.mipmap.button_set_click);
                        btg_Tvwifi.setTextColor(getResources().getColor(R.color.colortexthint));
                        btg_Tvset.setTextColor(getResources().getColor(R.color.colorblue));
                        break;
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * 当点击区域，不包含 EditText，收起键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_UP is checked, so the keyboard closes when a touch ends outside the focused
        // EditText; the event is still dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // v is non-null here because isShouldHideInput returns true only for a
                    // non-null EditText.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有 TouchEvent 了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * 获取有焦点的 EditText 的位置，得到存在的矩形位置
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Compares the touch point with the focused EditText's box in window coordinates. For an
        // EditText at left 40, top 200, sized 300x60, the box is 40<x<340, 200<y<260: (100,230)
        // returns false and keeps the keyboard, (100,300) returns true. The inequalities are
        // strict, so a touch on an edge counts as outside. Without a focused EditText it returns
        // false.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top
                    && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public String getLocalIpAddress() {
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int i = wifiInfo.getIpAddress();
            String ipAddress =
                    (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24
                            & 0xFF);
            return ipAddress;
        } catch (Exception ex) {
        }
        return "";
    }

    public String getWifiMacAddress() {
        try {
            String mac = "";
            WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (null != wifiInfo) {
                // Colons become dashes: "aa:bb:cc:dd:ee:ff" gives "aa-bb-cc-dd-ee-ff". A null MAC
                // throws here and the method returns "".
                mac = wifiInfo.getMacAddress().replaceAll(":", "-");
            }
            return mac;
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Writes under the keys that getUsername and getPasswared read; commit() writes synchronously,
     * so the values are on disk before this returns.
     */
    public void saveCredentials(String username, String passward) {
        try {
            SharedPreferences sharedCheckState =
                    getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit_data = sharedCheckState.edit();
            edit_data.putString("Credentials_username", username);
            edit_data.putString("Credentials_passward", passward);
            edit_data.commit();
            logger.error("saveCredentials ok__" + username);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("saveCredentials failed," + e.toString());
        }
    }

    public void saveVpnstarttime(long starttime) {
        try {
            SharedPreferences sharedCheckState =
                    getSharedPreferences("VPN_INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit_data = sharedCheckState.edit();
            edit_data.putLong("Vpn_starttime", starttime);
            edit_data.commit();
            logger.error("saveVpnstarttime ok__" + starttime);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("saveVpnstarttime failed," + e.toString());
        }
    }

    /**
     * Returns 0 both when no start time was saved and when reading fails.
     */
    public long getVpnstarttime() {
        long ret = 0;
        try {
            SharedPreferences sharedCheckState =
                    getSharedPreferences("VPN_INFO", Context.MODE_PRIVATE);
            ret = sharedCheckState.getLong("Vpn_starttime", 0);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getVpnstarttime failed," + e.toString());
        }
        logger.error("getVpnstarttime ok__" + ret);
        return ret;
    }

    /**
     * Returns "" when nothing is stored and null only if reading the preferences throws;
     * getPasswared follows the same rules.
     */
    public String getUsername() {
        String ret = null;
        try {
            SharedPreferences sharedCheckState =
                    getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            if (sharedCheckState != null) {
                ret = sharedCheckState.getString("Credentials_username", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getUsername failed," + e.toString());
        }
        return ret;
    }

    public String getPasswared() {
        String ret = null;
        try {
            SharedPreferences sharedCheckState =
                    getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            if (sharedCheckState != null) {
                ret = sharedCheckState.getString("Credentials_passward", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getPasswared failed," + e.toString());
        }
        return ret;
    }

    /**
     * Version text of the offered update. It is set by onPostExecute in VPN mode or by myHandler
     * in portal mode, and cleared in onResume and when the user declines.
     */
    String new_version = "";
    /**
     * The update prompt; its own buttons close it through this field.
     */
    AlertDialog version_progressDialog;
    /**
     * Kept so CheckVersion can skip starting a second check while one is RUNNING.
     */
    VpnCheckVersionAsyncTask vpnCheckVersionAsyncTask;
    /**
     * Both are written by the background task and read on the main thread by onPostExecute and
     * myHandler.
     */
    String vpn_downurl = null;
    String vpn_version = null;

    /**
     * Runs the VPN-mode update check in the background. Its result is 0 only when the server
     * answers with up_to_date false; every failure and every up-to-date answer keeps the initial
     * non-zero value.
     */
    private class VpnCheckVersionAsyncTask extends AsyncTask<Object, Integer, Integer> {

        public VpnCheckVersionAsyncTask() {
        }

        @Override
        protected Integer doInBackground(Object... params) {
            Integer ret = 1098;

            // 获取 Preference 中保存的 VPN 配置中版本检查 IP 地址
            SharedPreferences pref = getSharedPreferences("vpnpro", Context.MODE_PRIVATE);
            String versionIp = pref.getString("VersionIP", null);
            String version_url = "http://" + versionIp + ":" + AboutActivity.getVersionPort()
                    + "/checkupdate/android/" + Config.version;
            logger.error("version url is value:" + version_url);
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(version_url).get()//默认就是GET请求，可以不写　　　
                    .build();
            Call call = okHttpClient.newCall(request);
            // try-with-resources closes the response body on every path.
            try (Response response = call.execute()) {
                if (response.isSuccessful()) {
                    logger.error("get success response is : " + response);
                    try {
                        String responseStr = response.body().string();
                        logger.error("json is : " + responseStr);
                        // Expects {"app": {"version": ..., "up_to_date": bool, "download_url":
                        // ...}}; "app" is read as text and parsed again as an object.
                        JSONObject jsonObject = new JSONObject(responseStr);
                        String app_json = jsonObject.getString("app");
                        logger.error("app_json is : " + app_json);
                        JSONObject app_jsonobject = new JSONObject(app_json);
                        // Stored even when up to date, so onPostExecute always passes the server's
                        // version on to new_version.
                        vpn_version = app_jsonobject.getString("version");
                        if (app_jsonobject.getBoolean("up_to_date") == true) {
                            ret = 1098;
                        } else {
                            // ret is set to 0 before download_url is read, so a missing
                            // download_url still reports an update and leaves vpn_downurl
                            // unchanged.
                            ret = 0;
                            vpn_downurl = app_jsonobject.getString("download_url");
                            logger.error("vpn_downurl is : " + vpn_downurl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        logger.error("VpnCheckVersionAsyncTask failed, JSONException: " + e.getMessage());
                    }
                } else {
                    logger.error(
                            "VpnCheckVersionAsyncTask failed, response is not sucess: " + response);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                logger.error(
                        "VpnCheckVersionAsyncTask failed, SocketTimeoutException: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("VpnCheckVersionAsyncTask failed, IOException: " + e.getMessage());
            }
            return ret;

        }


        @Override
        protected void onPostExecute(Integer result) {
            // Set here, on the main thread: onResume clears new_version and may run after the request.
            new_version = vpn_version;
            // Posts UPDATE_VERSION with the result as errcode, so VPN and portal update checks
            // share the same prompt code in myHandler.
            Message msg = new Message();
            msg.what = PortalAndroidClient.LoginResult.UPDATE_VERSION.ordinal();
            Bundle data = new Bundle();
            data.putInt("errcode", result);
            msg.setData(data);
            myHandler.sendMessage(msg);

        }
    }


    /**
     * 安卓自动更新
     **/
    public void downloadAndInstallUpdateApk(final Context ctx, String path, String version) {
        // Saves to Downloads/<myStyle>-update-<version>.apk, so version "2.1" gives
        // "...-update-2.1.apk" and a null version gives "...-update-null.apk". When the download
        // completes, a one-shot receiver checks the APK and opens the package installer.
        final DownloadManager downloadManager =
                (DownloadManager) ctx.getSystemService(DOWNLOAD_SERVICE);

        File directory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // 指定保存的路径和名字
        final String dest =
                directory + File.separator + Config.myStyle + "-update-" + version + ".apk";
        Log.e("TabActivity", "Downloading to {" + dest + "}");
        // The download is enqueued only if the Downloads directory exists or can be created;
        // otherwise the failure is only logged.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e("TabActivity", "无法创建目录");
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
            // 设置状态栏标题
            request.setTitle("正在下载更新");
            // 设置状态栏描述
            request.setDescription(Config.myStyle + "正在下载更新文件.");
            // 存储地址
            request.setDestinationUri(Uri.parse("file://" + dest));

            // 提交请求
            final long downloadId = downloadManager.enqueue(request);

            // 下载完成的广播接收器
            final BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Completion broadcasts come for every download; -1 is used when the id extra
                    // is missing and never matches.
                    long myDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    // 如果下载完成的正是之前提交的ID，就转出安装对话框
                    if (downloadId == myDwonloadID) {
                        Uri downloaded = downloadManager.getUriForDownloadedFile(downloadId);
                        // A null Uri (a failed download) does nothing; a signature mismatch is
                        // logged and the installer is not opened.
                        if (downloaded != null && !matchesInstalledSignature(ctx, dest)) {
                            Log.e("TabActivity", "Downloaded package signature mismatch: " + dest);
                        } else if (downloaded != null) {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Log.e("TabActivity", "Downloaded: " + downloaded.toString());
                            install.setDataAndType(downloaded,
                                    "application/vnd.android.package-archive");
                            context.startActivity(install);
                        }
                        // Unregisters only after handling its own id, so broadcasts for other
                        // downloads leave it registered.
                        ctx.unregisterReceiver(this);
                    }
                }
            };
            // 注册接收下载完成的广播接收器
            ctx.registerReceiver(onComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * True only if the archive parses, both sides have at least one signature, the package names
     * are equal, and the two signature sets are equal, ignoring order and duplicates. Installed
     * {A} against archive {A} gives true; archive {A,B} gives false. Any exception gives false.
     */
    private static boolean matchesInstalledSignature(Context ctx, String apkPath) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed =
                    pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0
                    || !ctx.getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            Log.e("TabActivity", "Signature check failed: " + e.toString());
            return false;
        }
    }

    //版本检查和新版本更新
    private void CheckVersion() {
        logger.error("CheckVersion,new_version is " + new_version);
        // A substring test: new_version "2.1.0" contains Config.version "2.1", so the up-to-date
        // toast appears and no request is sent.
        if (new_version != null && new_version.contains(Config.version)) {
            Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();

        } else {
            if (Config.vpn_portal_flag)//portal 认证下更新
            {
                // Portal mode hands the check to the client with the shared callback, so its
                // answer also goes through myHandler.
                client.checkVersionUpdate(callback);
            } else//VPN认证更新
            {
                try {
                    // An AsyncTask can run only once, so a new task is created each time; a check
                    // that is still RUNNING is left alone and no second one starts.
                    if (vpnCheckVersionAsyncTask != null && vpnCheckVersionAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        logger.error("vpnCheckVersionAsyncTask is running");
                    } else {
                        logger.error("call vpnCheckVersionAsyncTask.execute");
                        vpnCheckVersionAsyncTask = new VpnCheckVersionAsyncTask();
                        vpnCheckVersionAsyncTask.execute();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "版本下载失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Two fixed pages. FragmentPagerAdapter calls getItem only when the FragmentManager holds no
     * fragment for that position yet, so the side effect in case 1 runs only when the fragment is
     * first created.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {
        private FragmentManager fm;

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions other than 0 and 1 would return null; getCount keeps the pager inside that
            // range.
            Fragment fragment = null;
            logger.error("getItem_________" + position);
            switch (position) {
                case 0:
                    fragment = LoginFragment.newInstance(null, null);
                    break;
                case 1:
                    mTab_Llinform.setEnabled(false);
                    fragment = SetFragment.newInstance(null, null);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Counts launches in the "count" preferences. The first call, with count 0, opens HintActivity
     * and skips the version check; every call stores count+1, so the first call stores 1 and later
     * calls run CheckVersion.
     */
    public void showsetSchool() {
        preferences = getSharedPreferences("count", MODE_PRIVATE);
        int count = preferences.getInt("count", 0);
        /*判断程序与第几次运行，如果是第一次运行则跳转到引导页面*/
        if (count == 0) {
            Intent intent = new Intent();
            intent.setClass(this, HintActivity.class);
            startActivity(intent);
        } else {//否则进入主界面，不进行跳转
            CheckVersion();
        }
        SharedPreferences.Editor editor = preferences.edit();
        // 存入数据
        editor.putInt("count", ++count);
        // 提交修改
        editor.commit();
    }

    /**
     * Persistence hooks the portal client uses to save and restore its context string and
     * redirection scheme across launches; installed in onCreate's portal branch.
     */
    public PortalAndroidClient.SaveCallBack saveCallBack = new PortalAndroidClient.SaveCallBack() {

        @Override
        public void setContext(String contextData) {
            logger.error("setContext__" + contextData);
            SharedPreferences sharedCheckState =
                    getSharedPreferences("ContextData", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit_data = sharedCheckState.edit();
            if (contextData != null) {
                edit_data.putString("contextData", contextData);
                edit_data.commit();
            } else {
                // Putting null removes the key, so a later getContext returns null.
                edit_data.putString("contextData", null);
                edit_data.commit();
            }
        }

        @Override
        public String getContext() {
            SharedPreferences sharedCheckState =
                    getSharedPreferences("ContextData", Context.MODE_PRIVATE);

            String ret = sharedCheckState.getString("contextData", null);
            logger.error("getContext__" + ret);
            return ret;
        }

        @Override
        public void saveRedirection(WebRedirection webredir) {
            // A null redirection clears all six fields, setting port to 0; a redirection without a
            // scheme is only logged and changes nothing.
            if (webredir == null) {
                SharedPreferences sharedCheckState =
                        getSharedPreferences("Redirection", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit_data = sharedCheckState.edit();
                edit_data.putString("Scheme_type", null);
                edit_data.putString("Scheme_host", null);
                edit_data.putString("Scheme_ip", null);
                edit_data.putInt("Scheme_port", 0);
                edit_data.putString("Scheme_version", null);
                edit_data.putString("Scheme_uri", null);
                edit_data.commit();
                logger.error("saveRedirection to null");
            } else {
                if (webredir.getScheme() == null) {
                    logger.error("saveRedirection failed,para is null");
                } else {
                    try {
                        SharedPreferences sharedCheckState =
                                getSharedPreferences("Redirection", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit_data = sharedCheckState.edit();
                        Scheme scheme = webredir.getScheme();
                        edit_data.putString("Scheme_type", scheme.getScheme());
                        edit_data.putString("Scheme_host", scheme.getHost());
                        edit_data.putString("Scheme_ip", scheme.getServer());
                        edit_data.putInt("Scheme_port", scheme.getPort());
                        edit_data.putString("Scheme_version", scheme.getVersion());
                        edit_data.putString("Scheme_uri", scheme.getUri());
                        edit_data.commit();
                        logger.error("saveRedirection to " + webredir.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("saveRedirection failed," + e.toString());
                    }
                }
            }

        }

        @Override
        public WebRedirection getRedirection() {
            // A Scheme is always built, even when nothing was saved, so the result is non-null
            // with null fields and port 0 unless an exception occurs.
            WebRedirection ret = null;
            try {
                SharedPreferences sharedCheckState =
                        getSharedPreferences("Redirection", Context.MODE_PRIVATE);
                Scheme scheme = new Scheme();
                scheme.setScheme(sharedCheckState.getString("Scheme_type", null));
                scheme.setHost(sharedCheckState.getString("Scheme_host", null));
                scheme.setServer(sharedCheckState.getString("Scheme_ip", null));
                scheme.setPort(sharedCheckState.getInt("Scheme_port", 0));
                scheme.setVersion(sharedCheckState.getString("Scheme_version", null));
                scheme.setUri(sharedCheckState.getString("Scheme_uri", null));
                ret = new WebRedirection(scheme, null);
                logger.error("getRedirection is " + ret.toString());
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("getRedirection failed," + e.toString());
            }
            return ret;

        }

    };
    /**
     * Turns each portal result into a Message (what = enum ordinal, plus errcode and description)
     * and posts it to myHandler, so handling runs on the thread that created the handler, even if
     * call() is invoked elsewhere.
     */
    public PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {

        @Override
        public void call(PortalAndroidClient.LoginResult result, int errcode, String text) {
            Message msg = new Message();
            msg.what = result.ordinal();
            Bundle data = new Bundle();
            data.putInt("errcode", errcode);
            data.putString("description", text);
            msg.setData(data);
            myHandler.sendMessage(msg);
        }
    };

    /**
     * Created during activity construction, so it runs on the main thread's looper and may touch
     * views and fragments.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ordinals are turned back into the same enum, so senders must use LoginResult
            // ordinals; UPDATE_VERSION from onPostExecute does.
            PortalAndroidClient.LoginResult result =
                    PortalAndroidClient.LoginResult.values()[msg.what];
            int errcode = msg.getData().getInt("errcode");
            logger.error("handleMessage____" + result.name() + ":" + errcode);
            switch (result) {
                // No break: after cancelling the progress dialog, the online check's result is
                // handled like FIND_END.
                case IS_ONLINE_END:
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                case FIND_END://开机时寻找服务器返回，和登录界面回来的查找服务器返回
                    String status = getIntent().getStringExtra(EXTRA_ISONLINE);
                    logger.error("extra_isonline is " + status + " errcode is " + errcode);
                    // errcode 0 while offline shows BroadbandFragment; a non-zero errcode while
                    // online shows LoginFragment. The other two combinations change nothing.
                    if (errcode == 0) {
                        if (status == null || status.equals("false")) {
                            fragmentJump = true;
                            logger.error("jump from login to baoard");
                            try {
                                // The extra is updated before the commit, so if the commit throws,
                                // onResume (with fragmentJump still true) retries in the same
                                // direction.
                                getIntent().putExtra(EXTRA_ISONLINE, "true");
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();

                                if (Config.QR_SWITCH) {
                                    ft.replace(R.id.fg_login_qr,
                                            BroadbandFragment.newInstance(null, null), null);
                                } else {
                                    ft.replace(R.id.fg_login,
                                            BroadbandFragment.newInstance(null, null), null);
                                }
                                ft.commitAllowingStateLoss();
                                logger.error("jump from login to baoard ok");
                                fragmentJump = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (status != null && status.equals("true")) {
                            fragmentJump = true;
                            logger.error("jump from baoard to  login");
                            try {
                                getIntent().putExtra(EXTRA_ISONLINE, "false");
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fg_broadband, LoginFragment.newInstance(null, null));
                                ft.commitAllowingStateLoss();
                                logger.error("jump from baoard to  login ok");
                                fragmentJump = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

                // Only errcode 0 builds the prompt; any other value is ignored. Portal mode takes
                // the URL and version from the client, VPN mode from the background task's fields.
                case UPDATE_VERSION: {
                    String downUrl = null;
                    if (errcode == 0) {
                        if (Config.vpn_portal_flag) {
                            downUrl = client.getAppDownUrl();
                            new_version = client.getNewVersion();
                        } else {
                            downUrl = vpn_downurl;
                        }
                        // Copied into a final local so the click listener can use it after this
                        // message is handled.
                        final String downloadPath = downUrl;
                        AlertDialog.Builder builder = new AlertDialog.Builder(TabActivity.this);
                        // 获取布局
                        LayoutInflater inflater = getLayoutInflater();

                        View dialog = inflater.inflate(R.layout.checkversion, null);
                        TextView failure_title3 =
                                (TextView) dialog.findViewById(R.id.failure_title3);
                        builder.setView(dialog);
                        TextView tv_cancle = (TextView) dialog.findViewById(R.id.tv_cancle);
                        TextView help = (TextView) dialog.findViewById(R.id.help);

                        LinearLayout failure_item2 =
                                (LinearLayout) dialog.findViewById(R.id.failure_item2);
                        LinearLayout failure_item3 =
                                (LinearLayout) dialog.findViewById(R.id.failure_item3);
                        // Shows the version when known; otherwise a generic prompt.
                        if (new_version != null) {
                            failure_title3.setText("是否升级到版本" + new_version);
                        } else {
                            failure_title3.setText("检测到新版本，是否升级");
                        }
                        failure_title3.setTextSize(16);

                        tv_cancle.setText("以后在说");
                        help.setText("马上更新");

                        // "Later": clearing new_version also keeps the next CheckVersion from
                        // taking the up-to-date branch.
                        failure_item2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new_version = null;
                                version_progressDialog.cancel();
                            }
                        });

                        // "Update now" passes the application context, so the completion receiver
                        // is registered on the application context and not tied to this activity.
                        failure_item3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                version_progressDialog.cancel();
                                downloadAndInstallUpdateApk(getApplicationContext(), downloadPath,
                                        new_version);
                            }
                        });
                        // Back presses do not close the prompt; only its two buttons do.
                        builder.setCancelable(false);
                        version_progressDialog = builder.create();
                        version_progressDialog.show();
                    }

                }
                break;
            }
        }
    };

}
