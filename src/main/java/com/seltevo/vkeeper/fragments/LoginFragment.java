/*
 * Shows the login form, checks the typed credentials and connects by one of two paths chosen by
 * Config.vpn_portal_flag. In portal mode PortalAndroidClient does the login and reports through
 * callback, which posts to myHandler. In tunnel mode connect fills mVpnProfile and a background
 * task probes the server by IP and by host. It then registers this fragment as a VpnStateService
 * listener, asks for VPN consent and starts CharonVpnService, and stateChanged reports the result.
 * Both paths end in connectSuccess or connectFailure, which share progressDialog and the input
 * fields, so onCreateView must have run before connect.
 */
package com.seltevo.vkeeper.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevo.vkeeper.Config;
import com.seltevo.vkeeper.ErrorText;
import com.seltevo.vkeeper.MyApplication;
import com.seltevo.vkeeper.PortalAndroidClient;
import com.seltevo.vkeeper.R;
import com.seltevo.vkeeper.SAXErrorText;
import com.seltevo.vkeeper.SAXHuBeiErr;
import com.seltevo.vkeeper.TabService;
import com.seltevo.vkeeper.activitys.HelpActivity;
import com.seltevo.vkeeper.activitys.TabActivity;
import com.seltevo.vkeeper.log.LogActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.vpnwork.VpnController;
import org.strongswan.android.vpnwork.VpnMananger;
import org.strongswan.android.vpnwork.VpnModel.Errorbean;
import org.xml.sax.SAXException;

/**
 * Implements VpnStateListener so the bound VpnStateService can call stateChanged, but only while
 * registered: onPostExecute registers it, and it is removed on CONNECTED, on an error while
 * CONNECTING, or when VPN consent is refused.
 */
public class LoginFragment extends Fragment implements VpnStateService.VpnStateListener {

    private final Logger logger = LoggerFactory.getLogger(LoginFragment.class);
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Request code passed by prepareVpnService to startActivityForResult and matched again in
     * onActivityResult.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    String mParam1;
    String mParam2;
    /**
     * Static, so its entries outlive any one fragment; each onCreateView adds every code and text
     * pair from errortext.xml, and a repeated code keeps the text parsed last.
     */
    public static Map<String, String> errortext_map = new HashMap<>();
    AlertDialog alertDialog_loginfailuer;
    private ProgressDialog progressDialog;
    /**
     * Seconds, used for both the OkHttp connect and read timeouts in probeUrl and as the timeout
     * given to client.connect.
     */
    final int connect_timeout = 10;
    EditText et_username;
    EditText et_password;
    TextView tv_UserChoose;
    Button bt_login;
    PortalAndroidClient client = PortalAndroidClient.getInstance();
    VpnMananger vpnMananger = new VpnMananger();
    VpnController vpnController = new VpnController();
    /**
     * Filled with credentials and gateway in connect, then read back in onActivityResult to build
     * the CharonVpnService extras.
     */
    VpnProfile mVpnProfile = VpnProfile.getinstance();
    Handler myHandler;
    VpnCheckNetAsyncTask vpnCheckNetAsyncTask;

    public LoginFragment() {
        // Built with no Looper argument, so it handles messages on the Looper of the thread that
        // constructs the fragment; callback hands portal results to it through sendMessage.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Decodes msg.what back into a LoginResult by ordinal, matching how callback
                // encodes it; only LOGIN_END acts, with errcode 0 meaning success and any other
                // code a failure carrying the description.
                PortalAndroidClient.LoginResult result = PortalAndroidClient.LoginResult.values()[msg.what];
                int errcode = msg.getData().getInt("errcode");
                String description = msg.getData().getString("description");
                logger.error("handleMessage____" + result.name() + ":" + errcode);
                switch (result) {
                    case LOGIN_END:
                        if(errcode==0)
                            connectSuccess();
                        else
                            connectFailure(errcode,description);
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void stateChanged() {
        // The service can still call back after the fragment has left its activity, so a null
        // activity or unbound service just returns.
        TabActivity tabActivity = (TabActivity) getActivity();
        if(tabActivity==null )
        {
            logger.error("stateChanged, tabActivity is null ");
            return;
        }

        if(tabActivity.mService==null)
        {
            logger.error("stateChanged, mService is null ");
            return;
        }
        VpnStateService.State state=tabActivity.mService.getState();
        VpnStateService.ErrorState error = tabActivity.mService.getErrorState();
        logger.error("stateChanged, state is " + state.name() + " error is " + error);

        // TabService is started or stopped only on API 21 and up; below that tabIntent stays null,
        // and each use of it sits under the same version check.
        int sdkversion = getAndroidOSVersion();
        logger.error("sdkversion is -->" + sdkversion);
        Intent tabIntent = null;
        if (sdkversion >= Build.VERSION_CODES.LOLLIPOP) {
            tabIntent = new Intent(getActivity(), TabService.class);
        }

        switch (state)
        {
            // Only a CONNECTING state that carries an error counts as failure; the ErrorState
            // ordinal becomes the raw code, so the error at ordinal 2 reaches connectFailure as 2.
            // The listener is removed first, so no further state changes are delivered here.
            case CONNECTING:
                if(error!= VpnStateService.ErrorState.NO_ERROR)
                {
                    logger.error("mService.unregisterListener*****************");
                    tabActivity.mService.unregisterListener(this);
                    connectFailure(error.ordinal(),"");
                    tabActivity.mService.disconnect();
                    if (sdkversion >= Build.VERSION_CODES.LOLLIPOP) {
                        getActivity().stopService(tabIntent);
                    }
                }
                break;
            // On CONNECTED the listener is removed, so success is reported once per attempt;
            // states other than CONNECTING and CONNECTED are ignored.
            case CONNECTED:
                logger.error("mService.unregisterListener*****************");
                tabActivity.mService.unregisterListener(this);
                connectSuccess();
                if (sdkversion >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().startService(tabIntent);
                }
                break;
        }
    }
    /**
     * Parses the string form Build.VERSION.SDK; if it is not numeric the result stays 0, and
     * callers then take the pre-Lollipop branch.
     */
    public static int getAndroidOSVersion() {
        int osVersion = 0;
        try {
            osVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {

        }
        return osVersion;
    }

    /**
     * The two arguments go into the fragment's arguments Bundle, so onCreate can read them back
     * after the system recreates the fragment.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.error("into LoginFragment onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview;
        // Only the QR layout has tv_UserChoose, so the field stays null otherwise and every later
        // use of it checks Config.QR_SWITCH first.
        if(Config.QR_SWITCH){
            rootview = inflater.inflate(R.layout.fragment_login_qr, container, false);
            tv_UserChoose = (TextView) rootview.findViewById(R.id.tv_UserChoose);
        }else {
            rootview = inflater.inflate(R.layout.fragment_login, container, false);
        }

        TabActivity tabActivity = (TabActivity) getActivity();
        // connectSuccess writes "true" into this extra on the activity intent; a login view
        // rebuilt later reads it to skip straight to the connected screen.
        String isonline = tabActivity.getIntent().getStringExtra("EXTRA_ISONLINE");
        logger.error("into LoginFragment oncreateview, isOnline is " + isonline);

        bt_login = (Button) rootview.findViewById(R.id.bt_login);
        ImageView appLogo = (ImageView) rootview.findViewById(R.id.appLogo);

        // The style must match one of these names exactly; any other value keeps the logo set in
        // the layout.
        if (Config.myStyle.equals("WeNet")) {
            appLogo.setImageResource(R.mipmap.wenet);
        } else if (Config.myStyle.equals("NetKeeper")) {
            appLogo.setImageResource(R.mipmap.netkeeper);
        } else if (Config.myStyle.equals("VKeeper")) {
            appLogo.setImageResource(R.mipmap.vkeeper);
        }


        // Portal mode takes the link from Config; tunnel mode reads F_PasswordUrl from the
        // "vpnpro" preferences, and an empty value hides the link below.
        String passwordUrl = Config.F_PASSWORD_URL;
        if (!Config.vpn_portal_flag) {
            SharedPreferences shar = MyApplication.getAppContext().getSharedPreferences("vpnpro", Context.MODE_PRIVATE);
            passwordUrl = shar.getString("F_PasswordUrl", "");
        }
        logger.error("get passwordUrl is " + passwordUrl);
        TextView forgetPassword = (TextView) rootview.findViewById(R.id.forgetPassword);
        if (passwordUrl != null && !passwordUrl.isEmpty()) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getText(R.string.forgetPassword));
            URLSpan urlSpan = new URLSpan(passwordUrl);
            // Only characters 0 to 5 of the forgetPassword string become the link and take the
            // hint colour, so that string must hold at least five characters or setSpan throws.
            stringBuilder.setSpan(urlSpan, 0, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colortexthint));
            stringBuilder.setSpan(colorSpan, 0, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            forgetPassword.setText(stringBuilder);
            forgetPassword.setMovementMethod(LinkMovementMethod.getInstance());
        } else
            forgetPassword.setVisibility(View.GONE);


        et_username = (EditText) rootview.findViewById(R.id.et_username);
        et_password = (EditText) rootview.findViewById(R.id.et_password);
        et_username.setText(tabActivity.getUsername());
        et_password.setText(tabActivity.getPasswared());

        // Parses errortext.xml from the assets with the SAXErrorText handler and copies each code
        // and text into errortext_map. If parsing fails a toast is shown and the map keeps
        // whatever earlier views loaded.
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            SAXErrorText saXerrortext = new SAXErrorText("error", "key", "string");
            saxParser.parse(getActivity().getAssets().open("errortext.xml"), saXerrortext);
            List<ErrorText> list_errors = saXerrortext.getList_errors();
            for (int i = 0; i < list_errors.size(); i++) {
                errortext_map.put(list_errors.get(i).getCode(), list_errors.get(i).getText());
            }

        } catch (ParserConfigurationException | SAXException | IOException e) {
            Toast.makeText(getActivity(), "错误列表解析失败", Toast.LENGTH_SHORT).show();
            logger.error(e.toString());
        }

        if(Config.QR_SWITCH){ //选择二维码认证,tv_UserChoose在二维码开关为true时才存在
            tv_UserChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An IP that fails compareHuBeiIp gets code 7000 with an empty description;
                    // otherwise the QR fragment replaces the login container and the whole form is
                    // disabled, so a password login cannot start beside it.
                    if(!TabActivity.compareHuBeiIp(tabActivity.getLocalIpAddress())){
                        connectFailure(7000,"");
                    }else {
                        TabActivity tabActivity = (TabActivity) getActivity();
                        FragmentManager fm = tabActivity.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.fg_login_qr, new QrcodeFragment(), null);
                        et_username.setEnabled(false);
                        et_password.setEnabled(false);
                        bt_login.setEnabled(false);
                        tv_UserChoose.setEnabled(false);
                        ft.commit();
                    }
                }
            });
        }

        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: empty username (a combined
                // message if the password is empty too), space in the username, empty password,
                // space in the password, then the IP check in QR mode. For example "a b" with an
                // empty password shows only the invalid-username toast.
                String username = et_username.getText().toString();
                String password = et_password.getText().toString();

                if (username.isEmpty()) {
                    if (password.isEmpty()) {
                        Toast.makeText(getActivity(), "用户名、密码为空", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "用户名为空", Toast.LENGTH_SHORT).show();
                    }
                } else if (username.contains(" ")) {
                    Toast.makeText(getActivity(), "用户名非法", Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(getActivity(), "密码为空", Toast.LENGTH_SHORT).show();
                } else if (password.contains(" ")) {
                    Toast.makeText(getActivity(), "密码非法", Toast.LENGTH_SHORT).show();
                }else if(Config.QR_SWITCH&&!(TabActivity.compareHuBeiIp(tabActivity.getLocalIpAddress()))){ //选择二维码认证,若IP不属于湖北，则提示请选择正确的wifi信号
                    connectFailure(7000,"请选择正确的WIFI信号");
                } else {
                    connect();
                }
            }
        });

        // The dialog cannot be dismissed by the user. Only connectSuccess, connectFailure, a
        // refused VPN consent in onActivityResult and connect() without the VPN state service
        // close it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("加载中");
        progressDialog.setMessage("正在连接服务器，请稍后...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Tunnel mode only: when the activity intent is already marked online this goes straight
        // to connectSuccess, which needs the fields and dialog set up above, so it must stay last.
        if( !Config.vpn_portal_flag && isonline != null && isonline.equals("true") )  //case tabactivity  -->  setting-->exit
            connectSuccess();
        return rootview;
    }


    /**
     * A fresh task is made for each call because an AsyncTask instance can execute only once.
     */
    void vpnCheckNetWork() {
        vpnCheckNetAsyncTask = new VpnCheckNetAsyncTask();
        vpnCheckNetAsyncTask.execute();
    }

    private class VpnCheckNetAsyncTask extends AsyncTask<Object, Integer, ErrorText> {

        @Override
        protected ErrorText doInBackground(Object... params) {
            ErrorText errorText = new ErrorText();
            errorText.setCode("0");
            errorText.setText("");
            TabActivity tabActivity = (TabActivity) getActivity();
            if (tabActivity.getLocalIpAddress().equals("0.0.0.0")) {
                int errId = 6;
                errorText.setCode(String.valueOf(errId));
                logger.error("vpnCheckNetWork failed,wifi is clsoed: " + errorText.getCode());
            } else {
                SharedPreferences shar = MyApplication.getAppContext().getSharedPreferences("vpnpro", Context.MODE_PRIVATE);
                String ip = shar.getString("ServiceIp", "");
                String host = shar.getString("ServiceHost", "");
                String port = shar.getString("ServicePort", "");
                if ((ip != null && !ip.isEmpty()) && (host != null && !host.isEmpty()) && (port != null && !port.isEmpty())) {
                    String serverIpUrl = "http://" + ip + ":" + port;
                    String serverHostUrl = "http://" + host + ":" + port;
                    logger.error("serverIpUrl__" + serverIpUrl);
                    logger.error("serverHostUrl__" + serverHostUrl);

                    errorText = probeUrl(serverIpUrl);
                    if (errorText.getCode().equals("0")) {
                        errorText = probeUrl(serverHostUrl);
                        if (!errorText.getCode().equals("0")) {
                            errorText.setCode(String.valueOf(8));
                        }
                    } else {
                        errorText.setCode(String.valueOf(7));
                    }
                } else {
                    errorText.setCode(String.valueOf(9));
                }
            }
            return errorText;
        }

        @Override
        protected void onPostExecute(ErrorText result) {
            // The probes can take many seconds, so the result is dropped if the fragment has no
            // activity by then.
            if (getActivity() == null) {
                return; // the fragment was detached or rebuilt during the probes
            }
            if (result.getCode().equals("0")) {
                // The listener is registered before consent is asked, and stateChanged is called
                // once at once so a service already in a final state is handled without waiting
                // for the next change.
                TabActivity tabActivity = (TabActivity) getActivity();
                tabActivity.mService.registerListener(LoginFragment.this);
                stateChanged();
                prepareVpnService();

                //服务启动时间只初始化，时间设置为：1970/1/1 8:00:00
                SharedPreferences sharedCheckState = getActivity().getSharedPreferences("VPN_INFO", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedCheckState.edit();
                edit.putLong("Vpn_starttime", 0);
                edit.apply();
            } else {
                // Codes here are always numeric strings set by doInBackground or probeUrl, so
                // Integer.valueOf can parse them.
                connectFailure(Integer.valueOf(result.getCode()), result.getText());
            }
        }
    }


    /**
     * Sends one blocking GET, which is why it must run on the background thread, with a new client
     * using connect_timeout for connecting and reading. A non-2xx reply or any exception thrown
     * from the call both give code 1, with the response text or the exception message; the caller
     * then swaps that 1 for 7 or 8.
     */
    private ErrorText probeUrl(String url) {
        ErrorText errorText = new ErrorText();
        errorText.setCode("0");
        errorText.setText("");
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(connect_timeout, TimeUnit.SECONDS)
                .readTimeout(connect_timeout, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Response response;
        try {
            response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                logger.error("vpnCheckNetWork failed, response is not sucess: " + response.toString());
                int errId = 1;
                String errStr = response.toString();
                errorText.setCode(String.valueOf(errId));
                errorText.setText(errStr);
            } else
                logger.error("vpnCheckNetWork ok, response is sucess");
            // Closing the response releases its connection; the success path reads no body, so
            // nothing else does so.
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("vpnCheckNetWork failed,Exception is: " + e.getMessage());
            int errId = 1;
            String errStr = e.getMessage();
            errorText.setCode(String.valueOf(errId));
            errorText.setText(errStr);
        }
        return errorText;
    }

    private void connect() {
        // The dialog is shown before either path starts and stays up until a success or failure
        // handler cancels it, or at once in tunnel mode while the VPN state service is not bound.
        progressDialog.show();
        String username = et_username.getText().toString();
        String password = et_password.getText().toString();
        TabActivity tabActivity = (TabActivity) getActivity();
        // Tunnel mode needs the activity's VpnStateService binding; the gateway is the saved
        // ServiceHost and the profile name is the fixed "WeNet".
        if (!Config.vpn_portal_flag) {
            if (tabActivity.mService != null) {
                String gateway = MyApplication.getAppContext().getSharedPreferences("vpnpro",
                        Context.MODE_PRIVATE).getString("ServiceHost", "");
                mVpnProfile.setUsername(username);
                mVpnProfile.setPassword(password);
                mVpnProfile.setGateway(gateway);
                mVpnProfile.setName("WeNet");
                vpnMananger.setVpnload(vpnController);
                vpnMananger.loading();
                vpnCheckNetWork();
            } else {
                progressDialog.cancel();
            }
        } else {
            // Portal mode hands the client the activity's callbacks, the local IP and MAC and the
            // credentials, then connects with this fragment's callback, whose result arrives in
            // myHandler.
            client.setSaveCallBack(tabActivity.saveCallBack);
            client.setStateCallBack(tabActivity.callback);
            client.setIp(tabActivity.getLocalIpAddress());
            client.setMac(tabActivity.getWifiMacAddress());
            client.setcredentials(username, password);
            client.connect(connect_timeout, callback);
        }
    }

    /**
     * Ends an attempt: closes the progress dialog, marks the activity intent online so a rebuilt
     * login view skips to this state, and swaps the container of the current layout for
     * BroadbandFragment. It then saves the typed credentials and disables the form.
     */
    private void connectSuccess() {
        if (progressDialog != null)
            progressDialog.cancel();

        TabActivity tabActivity = (TabActivity) getActivity();
        tabActivity.getIntent().putExtra("EXTRA_ISONLINE", "true");
        FragmentManager fm = tabActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(Config.QR_SWITCH){
            ft.replace(R.id.fg_login_qr, new BroadbandFragment(), null);
        }else {
            ft.replace(R.id.fg_login, new BroadbandFragment(), null);
        }
        // Allows state loss because this can run from asynchronous callbacks that may arrive after
        // the activity has saved its state.
        ft.commitAllowingStateLoss();

        String username = et_username.getText().toString();
        String password = et_password.getText().toString();
        tabActivity.saveCredentials(username, password);

        et_username.setEnabled(false);
        et_password.setEnabled(false);
        if(Config.QR_SWITCH){
            tv_UserChoose.setEnabled(false);
        }
        bt_login.setEnabled(false);
    }

    /**
     * 7000  wifi不属于湖北地市ip
     * 6     wifi关闭
     * 7     wifi开启，但是该wifi无法连接服务端，需要切换成手机4g通道重试;
     * 8     wifi开启，但是该wifi无法连接外网；
     * 9     wifi开启，但安全链接服务ip、域名或端口为空
     */
    private void connectFailure(int err, String description) {
        // Turns a raw code and description into the code and text shown in a failure dialog, then
        // shows it. Tunnel mode asks vpnMananger for both, while portal mode uses errortext_map
        // and, in QR mode, SAXHuBeiErr. The same raw err is reused when the help button is
        // pressed.
        logger.error("call connectFailure__" + err+" , description is "+description );
        if (progressDialog != null)
            progressDialog.cancel();

        String errorID=String.valueOf(err);
        String errString = "";

        if (!Config.vpn_portal_flag) {
            Errorbean errorbean = vpnMananger.connectFailure(err);
            errorID = errorbean.getErrcode();
            errString = errorbean.getErrString();
            // A mapped code "101" gets a fixed replacement text only when SetFragment.getSelefUrl
            // returns a non-empty value.
            if (errorID.equals("101") && !(SetFragment.getSelefUrl().equals(""))) {
                errString = "请检查用户名、密码账号状态，具体登录自理网站查看认证日志";
            }

        } else {
            if(Config.QR_SWITCH) {
                SAXHuBeiErr huBeiErr = new SAXHuBeiErr(getActivity());
                ErrorText errorText = huBeiErr.checkDescription(description);
                logger.debug("返回的 errId = {}, description = {}", errorText.getCode(), errorText.getText());
                // In QR mode the backend description is matched against SAXHuBeiErr first. When
                // that gives no text, or only echoes the description, the local table text is
                // shown followed by the description, unless the two are equal or the table has no
                // text for the code.
                if (errorText.getText() == null || errorText.getText().equals("") || errorText.getText().equals(description)){
                    if (errortext_map != null && errortext_map.size() > 0) {
                        if(description.equals(errortext_map.get(errorID))  //当提示的内容相同，则不重复显示
                                || errortext_map.get(errorID) == null)
                            errString = description;
                        else
                            errString = errortext_map.get(errorID)+description;
                        logger.debug("errString = {}",errString);
                    }
                }else{
                    // When SAXHuBeiErr gives a text and a code that differs from errorID, both
                    // replace the local ones. If its code equals errorID, errString stays empty
                    // and the dialog keeps its layout text.
                    String newCode=null;

                    if(errorText.getCode()!=null&&!errorText.getCode().equals("")){
                        if(errorID.equals(errorText.getCode())){  //若后台返回code和本地表code相同，则不赋值
                            newCode=errorID;
                        }
                        else
                            newCode=errorText.getCode();
                    }
                    logger.debug("newCode = {} , errorId = {}",newCode,errorID);
                    if(newCode!=null&&!newCode.equals("")&&!newCode.equals(errorID)) {  //后台返回code和本地表code不相同，才赋值
                        errorID = newCode;
                        errString = errorText.getText();
                    }
                }

            }else{
                // Non-QR portal text is the table entry followed by ", " and the description; for
                // example table text "X" for code 3 with description "timeout" gives "X, timeout".
                // A description equal to the table text is not shown twice.
                if (errortext_map != null && errortext_map.size() > 0) {
                    String addStr="";
                    if(!description.equals(errortext_map.get(errorID)))//当提示的内容相同，则不重复显示
                        errString = errortext_map.get(errorID);
                    if(addStr!=null&&!addStr.isEmpty())
                        errString += ", "+addStr;
                    if(description!=null&&!description.isEmpty())
                        errString += ", "+description;
                    logger.debug("errString = {}",errString);
                }

            }
        }

        // The layout comes from LOGSDISPLAY_SWITCH; only loginfailuretitle2 is given a listener
        // for failure_item4, the log viewer entry below.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view;
        if (Config.LOGSDISPLAY_SWITCH)
            view = inflater.inflate(R.layout.loginfailuretitle2, null);
        else
            view = inflater.inflate(R.layout.loginfailuretitle, null);
        TextView title2 = (TextView) view.findViewById(R.id.failure_title2);
        // Code and text are filled in only when there is text to show; the code then gets a label
        // prefix.
        if (errString != null && !errString.isEmpty()) {
            TextView title3 = (TextView) view.findViewById(R.id.failure_title3);
            errorID="错误号："+errorID;
            title2.setText(errorID);
            title3.setText(errString);
        }

        view.findViewById(R.id.failure_item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog_loginfailuer.cancel();
            }
        });
        // The help code is worked out again from err: tunnel mode maps it through vpnMananger,
        // while portal mode passes the raw err, not a code swapped in from SAXHuBeiErr.
        view.findViewById(R.id.failure_item3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog_loginfailuer.cancel();
                try {
                    TabActivity tabActivity = (TabActivity) getActivity();
                    Intent intent = new Intent();
                    intent.setClass(tabActivity, HelpActivity.class);
                    String errorStr;
                    if (!Config.vpn_portal_flag) {
                        Errorbean errorbean = vpnMananger.connectFailure(err);
                        errorStr = errorbean.getErrcode();
                    } else
                        errorStr = String.valueOf(err);
                    intent.putExtra("EXTRA_HELPCODE", errorStr);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (Config.LOGSDISPLAY_SWITCH) {
            view.findViewById(R.id.failure_item4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog_loginfailuer.cancel();
                    Intent logIntent = new Intent(getActivity(), LogActivity.class);
                    startActivity(logIntent);
                }
            });
        }

        builder.setView(view);
        // The dialog cannot be cancelled by back or outside taps, so only the item listeners close
        // it; each listener cancels whatever dialog the field holds when it is clicked.
        builder.setCancelable(false);
        alertDialog_loginfailuer = builder.create();
        alertDialog_loginfailuer.show();
    }

    /**
     * Returns the external storage root when it is mounted; otherwise it shows a toast and returns
     * null.
     */
    private String getLogFilePath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist)
            sdDir = Environment.getExternalStorageDirectory();
        if (sdDir == null) {
            Toast.makeText(getActivity(), "No SDCard,log file save failed", Toast.LENGTH_SHORT).show();
            return null;
        } else
            return sdDir.toString();
    }

    //隧道方式相关
    public void prepareVpnService() {
        // VpnService.prepare returns an intent when the user must still grant VPN consent, and
        // null when it has already been granted; in that case onActivityResult is called directly
        // with RESULT_OK. A prepare failure or a missing consent activity is only logged.
        TabActivity tabActivity = (TabActivity) getActivity();
        Intent intent;
        try {
            intent = VpnService.prepare(tabActivity);
        } catch (IllegalStateException ex) {
            logger.error("VpnService.prepare failed");
            return;
        }
        if (intent != null) {
            try {
                logger.error("call startActivityForResult");
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
                logger.error("startActivityForResult failed");
            }
        } else {
            logger.error("call onActivityResult");
            onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After consent the dialog is shown again and CharonVpnService is started with the name,
        // gateway and credentials stored in mVpnProfile by connect; the result then comes through
        // stateChanged. A refusal closes the dialog and removes the listener, so later state
        // changes are not delivered here.
        TabActivity tabActivity = (TabActivity) getActivity();
        logger.error("enter onActivityResult___" + requestCode);
        switch (requestCode) {
            case PREPARE_VPN_SERVICE:
                if (resultCode == Activity.RESULT_OK) {
                    logger.error("call CharonVpnService");
                    if (progressDialog != null)
                        progressDialog.show();
                    Intent intent = new Intent(tabActivity, CharonVpnService.class);
                    Bundle vParams = new Bundle();
                    vParams.putString("name", mVpnProfile.getName());
                    vParams.putString("gateway", mVpnProfile.getGateway());
                    vParams.putString("username", mVpnProfile.getUsername());
                    vParams.putString("password", mVpnProfile.getPassword());
                    intent.putExtras(vParams);
                    tabActivity.startService(intent);
                } else {
                    logger.error("call CharonVpnService false, resultCode is " + resultCode);
                    if (progressDialog != null)
                        progressDialog.cancel();
                    if (tabActivity.mService != null)
                        tabActivity.mService.unregisterListener(this);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //portal方式相关
    PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
        // Runs on whatever thread PortalAndroidClient uses; it packs the result ordinal into what,
        // with errcode and description in a Bundle, so myHandler handles them on its own thread.
        @Override
        public void call(PortalAndroidClient.LoginResult result, int errcode, String description) {
            Message message = new Message();
            message.what = result.ordinal();
            Bundle bundle = new Bundle();
            bundle.putInt("errcode", errcode);
            bundle.putString("description", description);
            message.setData(bundle);
            myHandler.sendMessage(message);//发送消息
        }
    };

}
