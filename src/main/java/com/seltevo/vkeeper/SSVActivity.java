/*
 * Drives an IKEv2-EAP VPN connection through the strongSwan service layer and reports its
 * progress. onCreate binds VpnStateService, and the binding registers this activity as its
 * listener. connect builds a profile and goes through startVpn and onActivityResult to start
 * CharonVpnService. Each later stateChanged callback is filtered by handleError, and the resulting
 * state or error is passed to the default EventBus's ag method on a new thread. After the first
 * error of an attempt, NetworkCheckTask probes the configured server by IP and by host name. The
 * task then shows either the mapped error message or a dialog with the check's code.
 */
package com.seltevo.vkeeper;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.seltevo.vkeeper.utils.AppLog;
import com.seltevo.vkeeper.utils.CheckResult;
import com.seltevo.vkeeper.utils.Toaster;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.imc.ImcState;

public class SSVActivity extends FragmentActivity implements VpnStateService.VpnStateListener {
    /**
     * Id of the latest connection whose error handleError accepted. It is saved across recreation,
     * and disconnect copies it to dismissedConnectionId.
     */
    private long errorConnectionId;
    /**
     * handleError ignores errors from connections with an id at or below this value. It starts at
     * 0, so any positive id is reported.
     */
    private long dismissedConnectionId;
    /**
     * String resource chosen by handleError and shown by NetworkCheckTask when the server checks
     * pass.
     */
    private int errorMessageId;
    /**
     * Set when the binding completes and cleared in onServiceDisconnected. It is null before that,
     * so every caller checks it first.
     */
    public VpnStateService mService;
    /**
     * Profile held between startVpn and onActivityResult, which puts it into the CharonVpnService
     * intent.
     */
    private VpnProfile pendingProfile;
    /**
     * Allows one network check per connection attempt. It is cleared after the first handled error
     * and set again when the state reaches CONNECTING.
     */
    private boolean checkOnError = true;
    NetworkCheckTask networkCheckTask;
    private final Logger logger = LoggerFactory.getLogger(SSVActivity.class);

    /**
     * Registers the listener as soon as the binding completes, because onStart may have run while
     * mService was still null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.log("onServiceConnected");
            mService = ((VpnStateService.LocalBinder) service).getService();
            mService.registerListener(SSVActivity.this);
            AppLog.log("mService.getState() is " + mService.getState());
        }
    };

    /**
     * Returns null until the service is bound.
     */
    public VpnStateService.State getState() {
        if (mService != null) {
            return mService.getState();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is asynchronous, so mService stays null until onServiceConnected runs.
        Intent service = new Intent(this, VpnStateService.class);
        bindService(service, mServiceConnection, BIND_AUTO_CREATE);
        // Loads trusted certificates on the thread pool, off the main thread.
        new CertificateLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        this.errorConnectionId = 0;
        this.dismissedConnectionId = 0;
        // Restores both ids only when the error id key is present; onSaveInstanceState writes them
        // together as Long values.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("error_connection_id")) {
                this.errorConnectionId = (Long)savedInstanceState.getSerializable("error_connection_id");
                this.dismissedConnectionId = (Long)savedInstanceState.getSerializable("dismissed_connection_id");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("error_connection_id", this.errorConnectionId);
        outState.putSerializable("dismissed_connection_id", this.dismissedConnectionId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After a restart the binding still exists, so the listener removed in onStop is
        // registered again here.
        if (mService != null) {
            mService.registerListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.log("stop CharonVpnService");
        if (mService != null) {
            mService.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding lasts until destroy, while the listener is only held between onStart and
        // onStop.
        unbindService(mServiceConnection);
    }

    /**
     * Connects with the given credentials to the gateway stored under ServiceHost in the vpnpro
     * preferences, or to an empty string when none is stored. The profile always uses id 1 and the
     * fixed constants for ids, port and MTU.
     */
    public void connect(String username, String password) {
        if (mService != null) {
            // Clears the service's previous error so callbacks for the new attempt do not start
            // out carrying it.
            mService.setError(VpnStateService.ErrorState.NO_ERROR);
        }
        SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences("vpnpro", MODE_PRIVATE);
        String serverHost = sharedPreferences.getString("ServiceHost", "");
        final VpnProfile vpnProfile = new VpnProfile();
        vpnProfile.setId(1L);
        vpnProfile.setName(AppConstants.VPN_PROFILE_NAME);
        vpnProfile.setUsername(username);
        vpnProfile.setPassword(password);
        vpnProfile.setGateway(serverHost);
        vpnProfile.setLocalId(AppConstants.VPN_LOCAL_ID);
        vpnProfile.setRemoteId(AppConstants.VPN_REMOTE_ID);
        vpnProfile.setPort(AppConstants.VPN_PORT);
        vpnProfile.setMTU(AppConstants.VPN_MTU);
        vpnProfile.setVpnType(VpnType.IKEV2_EAP);

        // When already connected, no new tunnel is started and CONNECTED is passed on again from a
        // new thread. An attempt that is still CONNECTING is disconnected first, so the new
        // profile replaces it.
        if (null != mService && mService.getState() == VpnStateService.State.CONNECTED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().ag(VpnStateService.State.CONNECTED);
                }
            }).start();
        } else {
            if (mService != null && mService.getState() == VpnStateService.State.CONNECTING) {
                disconnect();
            }
            startVpn(vpnProfile);
        }
    }

    public void disconnect() {
        AppLog.log("disconn CharonVpnService");
        if (mService != null) {
            mService.disconnect();
        }
        // Dismisses the current error connection, so later errors with that id or lower are
        // ignored. For example, after an error on connection 5, a later error on 5 makes
        // handleError return false, while an error on 6 is reported.
        this.dismissedConnectionId = this.errorConnectionId;
    }

    /**
     * Returns true when an error was reported. Errors from connections no newer than
     * dismissedConnectionId are treated as NO_ERROR, so the caller falls through to plain state
     * handling. Each reported error picks a message resource and passes the matching ErrorState to
     * the EventBus on a new thread. It starts a network check only while checkOnError is set.
     */
    private boolean handleError(long connectionId, final String profile, VpnStateService.ErrorState error, ImcState state) {
        if (connectionId > this.dismissedConnectionId) {
            this.errorConnectionId = connectionId;
        } else {
            error = VpnStateService.ErrorState.NO_ERROR;
        }
        switch (error) {
            case AUTH_FAILED:
                // An IMC BLOCK state gets the assessment message, while the same AUTH_FAILED value
                // is passed on.
                if (state == ImcState.BLOCK) {
                    this.errorMessageId = R.string.error_assessment_failed;
                } else {
                    this.errorMessageId = R.string.error_auth_failed;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().ag(VpnStateService.ErrorState.AUTH_FAILED);
                    }
                }).start();
                break;
            case PEER_AUTH_FAILED:
                this.errorMessageId = R.string.error_peer_auth_failed;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().ag(VpnStateService.ErrorState.PEER_AUTH_FAILED);
                    }
                }).start();
                break;
            case LOOKUP_FAILED:
                this.errorMessageId = R.string.error_lookup_failed;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().ag(VpnStateService.ErrorState.LOOKUP_FAILED);
                    }
                }).start();
                break;
            case UNREACHABLE:
                this.errorMessageId = R.string.error_unreachable;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().ag(VpnStateService.ErrorState.UNREACHABLE);
                    }
                }).start();
                break;
            case NO_ERROR:
                return false;
            // Any other error state gets the generic message and is passed on as GENERIC_ERROR.
            default:
                this.errorMessageId = R.string.error_generic;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().ag(VpnStateService.ErrorState.GENERIC_ERROR);
                    }
                }).start();
                break;
        }

        // The flag is cleared after the check starts, so repeated errors in one attempt do not
        // start more checks.
        if (this.checkOnError) {
            startNetworkCheck();
            this.checkOnError = false;
        }

        return true;
    }

    /**
     * VpnStateService calls this on each change. It reads a snapshot of id, profile, state, error
     * and IMC state, and passes the plain state on only when handleError reported nothing.
     */
    @Override
    public void stateChanged() {
        long connectionId = mService.getConnectionID();
        VpnProfile profile = mService.getProfile();
        VpnStateService.State state = mService.getState();
        VpnStateService.ErrorState error = mService.getErrorState();
        ImcState imcState = mService.getImcState();
        boolean handled = handleError(connectionId, profile != null ? profile.getName() : "", error, imcState);

        if (!handled) {
            AppLog.log("stateChanged, state is " + state.name() + " error is " + error);
            switch (state) {
                case DISABLED:
                    AppLog.log("mService.DISABLED*****************");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().ag(VpnStateService.State.DISABLED);
                        }
                    }).start();
                    break;
                case CONNECTING:
                    // Re-arms the network check for this new attempt.
                    this.checkOnError = true;
                    // Here the error can only be one that handleError ignored as dismissed, so the
                    // stale attempt is ended.
                    if (error != VpnStateService.ErrorState.NO_ERROR) {
                        AppLog.log("mService.CONNECTING Error:" + error);
                        mService.disconnect();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().ag(VpnStateService.State.CONNECTING);
                        }
                    }).start();
                    break;
                case CONNECTED:
                    AppLog.log("mService.CONNECTED*****************");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().ag(VpnStateService.State.CONNECTED);
                        }
                    }).start();
                    break;
                case DISCONNECTING:
                    AppLog.log("mService.DISCONNECTING*****************");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().ag(VpnStateService.State.DISCONNECTING);
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * VpnService.prepare returns an intent when the user must grant VPN permission, and null when
     * permission is already granted. In the null case onActivityResult is called directly with
     * RESULT_OK.
     */
    protected void startVpn(VpnProfile profile) {
        Intent intent;
        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ex) {
            /* this happens if the always-on VPN feature is activated */
            VpnNotSupportedError.show(this, R.string.vpn_not_supported_during_lockdown);
            return;
        }
        // Set before either path, because onActivityResult reads it to build the service intent.
        this.pendingProfile = profile;
        if (intent != null) {
            try {
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException ex) {
                VpnNotSupportedError.show(this, R.string.vpn_not_supported);
            }
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Request code 0 is the VPN permission request from startVpn; other codes go to the
        // superclass.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    AppLog.log("call CharonVpnService");
                    Intent service = new Intent(this, CharonVpnService.class);
                    // The profile travels as intent extras via toBundle. A denied permission only
                    // logs the result code and starts nothing.
                    service.putExtras(this.pendingProfile.toBundle());
                    startService(service);
                } else {
                    AppLog.log("call CharonVpnService false, resultCode is " + resultCode);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Creates a new task on each call; its result is handled in onPostExecute on the main thread.
     */
    void startNetworkCheck() {
        networkCheckTask = new NetworkCheckTask();
        networkCheckTask.execute();
    }

    /**
     * Raw AsyncTask: doInBackground runs the checks off the main thread, and onPostExecute casts
     * the result back to CheckResult.
     */
    private class NetworkCheckTask extends AsyncTask {
        public NetworkCheckTask() {
        }

        protected CheckResult checkNetwork(Object... args) {
            CheckResult result = new CheckResult();
            result.setCode("0");
            result.setText("");

            String localIP = getLocalIpAddress();
            if (localIP.equals("0.0.0.0")) {
                result.setCode(String.valueOf(6));
                logger.error("vpnCheckNetWork failed,wifi is clsoed: " + result.getCode());
            } else {
                SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences("vpnpro", MODE_PRIVATE);
                String serviceIp = sharedPreferences.getString("ServiceIp", "");
                String serviceHost = sharedPreferences.getString("ServiceHost", "");
                String servicePort = sharedPreferences.getString("ServicePort", "");
                if (null == serviceIp || serviceIp.isEmpty() || null == serviceHost || serviceHost.isEmpty() || null == servicePort || servicePort.isEmpty()) {
                    result.setCode(String.valueOf(9));
                } else {
                    // Both URLs use plain http with the same stored port. The IP is tried first,
                    // so the host is only tried once the IP answers. This separates failure by IP
                    // (7) from failure only by host name (8).
                    serviceIp = "http://" + serviceIp + ":" + servicePort;
                    serviceHost = "http://" + serviceHost + ":" + servicePort;
                    logger.error("serverIpUrl__" + serviceIp);
                    logger.error("serverHostUrl__" + serviceHost);
                    result = checkServerUrl(serviceIp);
                    if (result.getCode().equals("0")) {
                        result = checkServerUrl(serviceHost);
                        if (!result.getCode().equals("0")) {
                            result.setCode(String.valueOf(8));
                        }
                    } else {
                        result.setCode(String.valueOf(7));
                    }
                }
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return checkNetwork(objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((CheckResult)result);
        }

        /**
         * Code "0" means the server answered, so the VPN error message chosen by handleError is
         * shown. Otherwise a dialog titled with the check code shows the error text, or a fixed
         * fallback text when that text is empty.
         */
        protected void showResult(CheckResult result) {
            if (result.getCode().equals("0")) {
                VpnNotSupportedError.show(SSVActivity.this, SSVActivity.this.errorMessageId);
            } else if (!result.getText().isEmpty()) {
                showErrorDialog(String.valueOf(result.getCode()), result.getText());
            } else {
                showErrorDialog(String.valueOf(result.getCode()), "暂无错误描述");
            }
        }
    }

    /**
     * Sends one GET with 10-second connect and read timeouts, and code "0" means a success status.
     * A non-success status gives code "1" with the response description as text. An exception
     * gives code "1" with the exception message as text.
     */
    private CheckResult checkServerUrl(String serverUrl) {
        CheckResult result = new CheckResult();
        result.setCode("0");
        result.setText("");

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder().url(serverUrl).get().build();
        Response response = null;

        try {
            response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                logger.error("vpnCheckNetWork failed, response is not sucess: " + response.toString());
                String errText = response.toString();
                result.setCode(String.valueOf(1));
                result.setText(errText);
            } else {
                logger.error("vpnCheckNetWork ok, response is sucess");
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("vpnCheckNetWork failed,Exception is: " + e.getMessage());
            String errText = e.getMessage();
            result.setCode(String.valueOf(1));
            result.setText(errText);
        }
        return result;
    }

    /**
     * Builds the dialog with an AlertDialog.Builder on this activity; the listener given with the
     * fixed button label dismisses the dialog.
     */
    private void showErrorDialog(String errorTitle, String errorContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.i("错误码：" + errorTitle);
        builder.j(errorContent);
        builder.a("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });
        builder.ek();
    }

    public void showToast(String content) {
        Toaster.show(this, content, 1, 1);
    }

    public String getLocalIpAddress() {
        try {
            WifiManager wifiManager = (WifiManager) MyApplication.getInstance().getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return (ipAddress & 0xFF) + "."
                    + ((ipAddress >> 8) & 0xFF) + "."
                    + ((ipAddress >> 16) & 0xFF) + "."
                    + (ipAddress >> 24 & 0xFF);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Stores user name and password in the account preferences, along with a fixed "ok" value
     * under the connect-count key. apply writes asynchronously, and any failure is only logged.
     */
    public void saveCredentials(String username, String password) {
        try {
            SharedPreferences userDetails = getSharedPreferences(AppConstants.SHARED_PREFERENCES_VPN_ACOUNT, MODE_PRIVATE);
            SharedPreferences.Editor editor = userDetails.edit();
            editor.putString(AppConstants.VPN_ACOUNT_USER, username);
            editor.putString(AppConstants.VPN_ACOUNT_PWD, password);
            editor.putString(AppConstants.WF_VPN_CONNECT_COUNT, "ok");
            editor.apply();
            logger.error("saveCredentials ok__" + username);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("saveCredentials failed," + e.toString());
        }
    }

    /**
     * Stores the start time in the status preferences; getVpnStartTime returns 0 when none was
     * stored or reading fails.
     */
    public void saveVpnStartTime(long vpnstarttime) {
        try {
            SharedPreferences userDetails = getSharedPreferences(AppConstants.SHARED_PREFERENCES_VPN_STATUS, MODE_PRIVATE);
            SharedPreferences.Editor editor = userDetails.edit();
            editor.putLong(AppConstants.VPN_START_TIME, vpnstarttime);
            editor.apply();
            logger.error("saveVpnstarttime ok__" + vpnstarttime);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("saveVpnstarttime failed," + e.toString());
        }
    }

    public long getVpnStartTime() {
        long vpnstarttime = 0;
        try {
            SharedPreferences userDetails = getSharedPreferences(AppConstants.SHARED_PREFERENCES_VPN_STATUS, MODE_PRIVATE);
            vpnstarttime = userDetails.getLong(AppConstants.VPN_START_TIME, 0);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getVpnstarttime failed," + e.toString());
        }
        logger.error("getVpnstarttime ok__" + vpnstarttime);
        return vpnstarttime;
    }

    /**
     * Returns an empty string when no name is stored, and null only when reading the preferences
     * throws.
     */
    public String getUsername() {
        String username = null;
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_VPN_ACOUNT, MODE_PRIVATE);
            if (sharedPreferences != null) {
                username = sharedPreferences.getString(AppConstants.VPN_ACOUNT_USER, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getUsername failed," + e.toString());
        }
        return username;
    }

    /**
     * Same contract as getUsername, for the stored password.
     */
    public String getPassword() {
        String password = null;
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_VPN_ACOUNT, MODE_PRIVATE);
            if (sharedPreferences != null) {
                password = sharedPreferences.getString(AppConstants.VPN_ACOUNT_PWD, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getPasswared failed," + e.toString());
        }
        return password;
    }

    /**
     * Dialog fragment whose message resource travels in its arguments, so it survives recreation
     * of the fragment.
     */
    public static class VpnNotSupportedError extends AppCompatDialogFragment {
        /**
         * Packs the message id into the arguments of a new instance; onCreateDialog reads it back
         * under the same key.
         */
        public static void show(FragmentActivity activity, int messageId) {
            Bundle args = new Bundle();
            args.putInt("com.nroad.vpn.VpnNotSupportedError.MessageId", messageId);
            VpnNotSupportedError dialog = new VpnNotSupportedError();
            dialog.setArguments(args);
            dialog.a(activity.bA(), "Error");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the id stored by show. The dialog uses a fixed title resource and an OK button
            // whose listener dismisses it.
            int messageId = getArguments().getInt("com.nroad.vpn.VpnNotSupportedError.MessageId");
            return new AlertDialog.Builder(bd())
                    .bt(R.string.vpn_not_supported_title)
                    .bu(messageId)
                    .C(false)
                    .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).ej();
        }
    }

    /**
     * Loads the TrustedCertificateManager off the main thread and hands the result to
     * onCertificatesLoaded, whose body is empty.
     */
    private class CertificateLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            // onCreate passes an empty Void array, so this cast holds.
            return loadCertificates((Void[]) objects);
        }

        protected TrustedCertificateManager loadCertificates(Void... args) {
            return TrustedCertificateManager.getInstance().load();
        }

        @Override
        protected void onPostExecute(Object result) {
            onCertificatesLoaded((TrustedCertificateManager) result);
        }

        @Override
        protected void onPreExecute() { //这个方法运行在UI线程
        }

        protected void onCertificatesLoaded(TrustedCertificateManager result) {
        }
    }

    /**
     * Same keyboard handling as BaseActivity, since this activity extends FragmentActivity
     * directly.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, ev)) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Same rule as in BaseActivity: true only when a touch lands outside a focused EditText.
     */
    private boolean isOutsideEditText(View v, MotionEvent ev) {
        boolean isOutside = true;
        if (v != null && (v instanceof EditText)) {
            int[] location = new int[]{0, 0};
            v.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                isOutside = false;
            }
        } else {
            isOutside = false;
        }
        return isOutside;
    }
}
