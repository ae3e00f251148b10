/*
 * Keeps the portal login alive as a background Android service. On creation it takes the shared
 * PortalAndroidClient and, when GUARDPRIVATE_SWITCH is on, starts a tethering listener whose
 * callback makes the client run its state callback and then stops the service. On each start
 * command with HEART_SWITCH on, it gives the client a callback that stores the context string and
 * redirection in SharedPreferences. It then starts the heartbeat with the Wi-Fi IP, the MAC and
 * the saved username and password. A partial wake lock is held from the first start until
 * onDestroy, which stops the heartbeat and the listener under the same switches.
 */
package com.seltevo.vkeeper;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.WebRedirection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeatService extends Service {
    private final Logger logger = LoggerFactory.getLogger(HeartBeatService.class);

    private PowerManager.WakeLock mWakeLock;
    private PortalAndroidClient client = null;

    private WifiTetheredListen wifiTetheredListen;

    /**
     * The client uses these callbacks to persist state: context data goes to the ContextData
     * preferences and redirections go to the Redirection preferences, each written with commit so
     * the value is stored before the call returns.
     */
    public PortalAndroidClient.SaveCallBack saveCallBack = new PortalAndroidClient.SaveCallBack() {
        @Override
        public void setContext(String contextData) {
            logger.error("setContext__" + contextData);

            SharedPreferences sharedCheckState = HeartBeatService.this.getSharedPreferences("ContextData", MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedCheckState.edit();
            // Both branches store the value as given; in Android preferences a null string removes
            // the key, so getContext then returns its null default.
            if (contextData != null) {
                edit.putString("contextData", contextData);
                edit.commit();
            } else {
                edit.putString("contextData", null);
                edit.commit();
            }
        }

        @Override
        public String getContext() {
            SharedPreferences sharedCheckState = HeartBeatService.this.getSharedPreferences("ContextData", MODE_PRIVATE);
            String contextData = sharedCheckState.getString("contextData",null);
            logger.error("getContext__"+contextData);
            return contextData;
        }

        @Override
        public void saveRedirection(WebRedirection redirection){
            // A null redirection clears every redirection key and resets the port to 0, while a
            // redirection without a scheme is rejected and leaves the stored values as they were.
            if (redirection == null){
                SharedPreferences sharedCheckState = HeartBeatService.this.getSharedPreferences("Redirection", MODE_PRIVATE);

                SharedPreferences.Editor edit = sharedCheckState.edit();
                edit.putString("Redirect_uri", null);
                edit.putString("Scheme_type", null);
                edit.putString("Scheme_host", null);
                edit.putString("Scheme_ip", null);
                edit.putInt("Scheme_port", 0);
                edit.putString("Scheme_version", null);
                edit.putString("Scheme_uri", null);
                edit.commit();
                logger.error("saveRedirection to null");
            }else if (redirection.getScheme() == null){
                logger.error("saveRedirection failed,para is null");
            }else{
                try {
                    SharedPreferences sharedCheckState = HeartBeatService.this.getSharedPreferences("Redirection", MODE_PRIVATE);

                    SharedPreferences.Editor edit = sharedCheckState.edit();
                    edit.putString("Redirect_uri", redirection.getWebRedirectUrl());
                    Scheme scheme = redirection.getScheme();
                    edit.putString("Scheme_type", scheme.getScheme());
                    edit.putString("Scheme_host", scheme.getHost());
                    edit.putString("Scheme_ip", scheme.getServer());
                    edit.putInt("Scheme_port", scheme.getPort());
                    edit.putString("Scheme_version", scheme.getVersion());
                    edit.putString("Scheme_uri", scheme.getUri());
                    edit.commit();
                    logger.error("saveRedirection to " + redirection.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("saveRedirection failed," + e.toString());
                }

            }
        }

        @Override
        public WebRedirection getRedirection(){
            // A cleared or never-saved redirection still comes back as an object whose fields are
            // null and whose port is 0; null is returned only if reading the preferences throws.
            String redirecturl = null;
            Scheme scheme = null;
            WebRedirection redirection = null;
            try {
                SharedPreferences sharedCheckState = HeartBeatService.this.getSharedPreferences("Redirection", MODE_PRIVATE);
                 redirecturl = sharedCheckState.getString("Redirect_uri", null);

                 scheme = new Scheme();
                scheme.setScheme(sharedCheckState.getString("Scheme_type", null));
                scheme.setHost(sharedCheckState.getString("Scheme_host", null));
                scheme.setServer(sharedCheckState.getString("Scheme_ip", null));
                scheme.setPort(sharedCheckState.getInt("Scheme_port", 0));
                scheme.setVersion(sharedCheckState.getString("Scheme_version", null));
                scheme.setUri(sharedCheckState.getString("Scheme_uri", null));
                redirection = new WebRedirection(scheme,redirecturl);
                logger.error("getRedirection is " + redirection.toString());
            }catch (Exception e){
                e.printStackTrace();
                logger.error("getRedirection failed,"+e.toString());
            }
            return redirection;
        }

    };

    /**
     * Invoked by WifiTetheredListen: it re-fetches the client singleton, lets it run its state
     * callback, then stops this service, which leads to onDestroy.
     */
    public WifiTetheredListen.CallBack callback = new WifiTetheredListen.CallBack(){
        @Override
        public void call() {
            client = PortalAndroidClient.getInstance();
            client.runStateCallBack();
            HeartBeatService.this.stopSelf();
        }
    };


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        logger.error("enter onBind");

        return null;
    }

    @Override
    public void onCreate() {
        logger.error("enter onCreate");
        super.onCreate();
        client = PortalAndroidClient.getInstance();
        if (Config.GUARDPRIVATE_SWITCH) {
            logger.error("GUARDPRIVATE_SWITCH>>>>>>>>>>>>>");
            wifiTetheredListen = new WifiTetheredListen(this, client,callback);
            wifiTetheredListen.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.error("enter onStartCommand");
        if (Config.HEART_SWITCH) {
            logger.error("HEART_SWITCH>>>>>>>>>>>>>");
            // The save callback is set before startBeat so the client can already read and store
            // state from the first beat; the last argument works out to 100 * 6 = 600.
            client.setSaveCallBack(saveCallBack);
            client.startBeat(getLocalIpAddress(), getWifiMacAddress() ,getUsername(),getPasswared(),
                    100 * 6);
        }
        // Service's default onStartCommand calls onStart, where the wake lock is taken, so the
        // lock is acquired after the heartbeat has started.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onStart( Intent intent, int startId){
        logger.error("enter onStart");

        super.onStart(intent,startId);
        acquireWakeLock();
    }

    @Override
    public void onDestroy() {
        logger.error("enter onDestroy");

        super.onDestroy();
        // Teardown follows the setup switches: the heartbeat is stopped only if HEART_SWITCH is
        // on, and the listener only if GUARDPRIVATE_SWITCH is on, which relies on the listener
        // created in onCreate.
        if (Config.HEART_SWITCH)
        client.stopBeat();
        releaseWakeLock();
        if (Config.GUARDPRIVATE_SWITCH)
            wifiTetheredListen.stop();
    }

    /**
     * Returns an empty string when no username was saved, and null only if reading the preferences
     * throws.
     */
    public String getUsername(){
        String usrname=null;
        try {
            SharedPreferences sharedCheckState = HeartBeatService.this.getSharedPreferences("Credentials", MODE_PRIVATE);
            if (sharedCheckState != null)
                usrname = sharedCheckState.getString("Credentials_username", "");
        }catch (Exception e){
            e.printStackTrace();
            logger.error("getUsername failed,"+e.toString());
        }
        logger.error("getUsername return__"+usrname);
        return usrname;
    }
    public  String getLocalIpAddress(){
        String s = "";
        try {
            WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Android reports the IPv4 address as an int with the first octet in the lowest byte,
            // so the bytes are printed from low to high: 0x04030201 becomes 1.2.3.4. Any exception
            // leaves the empty string.
            int i = wifiInfo.getIpAddress();
            s = (i & 0xff) + "." + (i >> 8 & 0xff) + "." + (i >> 16 & 0xff) + "." + (i >> 24
                    & 0xff);
        }
        catch(Exception exception) { }
        return s;
    }

    public String getWifiMacAddress(){
        String s;
        try {
            WifiManager wifiMan = (WifiManager) getSystemService(WIFI_SERVICE);

            WifiInfo info = wifiMan.getConnectionInfo();
            // Colons in the MAC are replaced by hyphens; with no connection info, or on any
            // exception, the result is an empty string.
            s = "";
            if(info != null)
                s = info.getMacAddress().replaceAll(":", "-");
        }
        catch(Exception exception)
        {
            s = "";
        }
        return s;
    }

    /**
     * Reads the saved password under the key Credentials_passward. Like getUsername it yields an
     * empty string when none is stored, and the log line shows any value only as ***.
     */
    public String getPasswared(){
        String passward=null;
        try {
            SharedPreferences sharedCheckState = HeartBeatService.this.getSharedPreferences("Credentials", MODE_PRIVATE);
            if (sharedCheckState != null)
                passward = sharedCheckState.getString("Credentials_passward","");
        }catch (Exception e){
            e.printStackTrace();
            logger.error("getPasswared failed,"+e.toString());
        }
        logger.error("getPasswared return__" + (passward == null ? "null" : "***"));
        return passward;
    }

    /**
     * The lock is created and acquired only while the field is null, so repeated start commands do
     * not stack acquisitions.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mgr = (PowerManager)getSystemService(POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                	|PowerManager.ON_AFTER_RELEASE,
                "LoginService");
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Clearing the field after release lets a later acquireWakeLock create a new lock.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

}
