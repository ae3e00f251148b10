/*
 * Shows the online screen after login: a running session clock, an ad image sized to the screen
 * width and a disconnect button. Config.vpn_portal_flag selects the path. In VPN mode the button
 * and state changes go through the VPN service held by TabActivity. In portal mode they go through
 * the PortalAndroidClient singleton and its callback. Both paths post Messages to myHandler. On
 * LOGOUT_END with code 0, myHandler stops the clock, marks the activity offline and swaps in
 * LoginFragment; any other code opens a failure dialog. A Timer posts every second to
 * mLogintTimeHandler, and in VPN mode the fragment is registered as a state listener from
 * onCreateView until logout or onDestroy.
 */
package com.seltevo.vkeeper.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltevo.vkeeper.Config;
import com.seltevo.vkeeper.ErrorText;
import com.seltevo.vkeeper.HeartBeatService;
import com.seltevo.vkeeper.PortalAndroidClient;
import com.seltevo.vkeeper.R;
import com.seltevo.vkeeper.SAXHuBeiErr;
import com.seltevo.vkeeper.activitys.HelpActivity;
import com.seltevo.vkeeper.activitys.TabActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.logic.VpnStateService;

public class BroadbandFragment extends Fragment implements VpnStateService.VpnStateListener{
	 private final Logger logger = LoggerFactory.getLogger(BroadbandFragment.class);
    private Button breakOff;
    private ImageView adImageView;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    
    /**
     * Elapsed seconds shown by the clock; in VPN mode it counts up from the stored start, in
     * portal mode each tick overwrites it with the client's value.
     */
    private long loginTime = 0;
    private TimerTask loginTimerTask = null;
    private Timer mLoginTimer = null;
    protected final int UPDATE_LOGINTIME_MSG = 0;
    TextView mTextViewLoginTime;

    private ProgressDialog progressDialog;
    /**
     * Kept in a field so the dialog's own items can cancel it; each call to disconnectFailure
     * replaces it with a new dialog.
     */
    AlertDialog alertDialog_loginfailuer;
    public static BroadbandFragment newInstance(String param1, String param2) {
        BroadbandFragment fragment = new BroadbandFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
	public void stateChanged() {
    	VpnStateService.State state = VpnStateService.getState();
		VpnStateService.ErrorState error = VpnStateService.getErrorState();
		logger.error("stateChanged, state is"+state +",errorstate is "+error);
		if(state == VpnStateService.State.DISABLED){
			 Message msg = new Message();
			 msg.what = PortalAndroidClient.LoginResult.LOGOUT_END.ordinal();
				Bundle bundle=new Bundle();  
				bundle.putInt("errcode", 0);
				msg.setData(bundle);
				myHandler.sendMessage(msg);
		}
		
		
    	if ( state == VpnStateService.State.CONNECTING ) 
		{
			TabActivity tabActivity=(TabActivity)getActivity();
			tabActivity.mService.disconnect();
			return;
		}
	}
    /**
     * Stops stateChanged callbacks; used after a VPN logout and in onDestroy, and needs
     * getActivity to still return the TabActivity.
     */
    private void stopVpnService() {
    		  logger.error("mService.unregisterListener*****************");
  			TabActivity tabActivity=(TabActivity)getActivity();
			if(tabActivity.mService != null)
				tabActivity.mService.unregisterListener(this);
    }
    /**
     * Builds the non-cancelable failure dialog for a nonzero logout code. With QR_SWITCH the SAX
     * parser may replace both code and text; otherwise the text comes from
     * LoginFragment.errortext_map.
     */
    private  void disconnectFailure(int err,String description)
    {
    	String errcode = String.valueOf(err);
    	 String description_new = null;
			  if (Config.QR_SWITCH) {
					SAXHuBeiErr  parser = new SAXHuBeiErr(getActivity());
					ErrorText errorText = parser.checkDescription(description);
					// A parser result is ignored when its text is missing, empty or the same as
					// the description, and the code map is used instead.
					if (errorText.getText() == null || errorText.getText().equals("")
							|| errorText.getText().equals(description)){
		  	               // The mapped text is prefixed only when there is one and it differs
		  	               // from the description, so identical text is not shown twice. For example,
		  	               // mapped "A" with description "B" gives "A B".
		  	               if(description.equals(LoginFragment.errortext_map.get(errcode))
		  	                       || LoginFragment.errortext_map.get(errcode) == null){
		  	        		   description_new = description;
		  	        		 }else{
		  	        			 description_new =  LoginFragment.errortext_map.get(errcode) + " " + description;
		  	        		 }
	   					} else{
							// use the parsed error text only when it maps to a different error code
							String code;
							if (errcode.equals(errorText.getCode())) {
								code = errcode;
							} else {
								code = errorText.getCode();
							}
							// If the parsed code equals errcode, description_new stays null and
							// the dialog shows neither code nor text. For example, err 5 with
							// parsed code "7" shows code 7 with the parsed text.
							if (code != null && !code.equals(errcode)) {
								errcode = code;
								description_new = errorText.getText();
							}
					}
				} else {   
					// With a null or empty map, description_new stays null. When the mapped text
					// equals the description, it is shown once instead of being repeated.
					if((LoginFragment.errortext_map != null)&&(LoginFragment.errortext_map.size() > 0))
					{
						if(description.equals(LoginFragment.errortext_map.get(errcode))){
			        		   description_new = description;
			        		 }else{
			        			 description_new =  LoginFragment.errortext_map.get(errcode) + " " + description;
			        		 }
											
					}
				} 

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater factory_failuer = getActivity().getLayoutInflater();
        View view_failuer = factory_failuer.inflate(R.layout.loginfailuretitle, null);
        TextView title2 = (TextView)view_failuer.findViewById(R.id.failure_title2);
        // Code and text are set together only when there is non-empty text; otherwise the layout's
        // default titles stay.
        if(description_new != null){
            if(!description_new.isEmpty()){
                TextView title3 = (TextView)view_failuer.findViewById(R.id.failure_title3);
                title2.setText("错误号：" + errcode);
                title3.setText(description_new);
            }
        }
        view_failuer.findViewById(R.id.failure_item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	alertDialog_loginfailuer.cancel();
            }
        });
        // The help screen gets the original err, not a remapped code: if the parser turned 5 into
        // 7, EXTRA_HELPCODE is still "5".
        view_failuer.findViewById(R.id.failure_item3).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
		    	alertDialog_loginfailuer.cancel();
		    	try{
		    		TabActivity tabActivity = (TabActivity)getActivity();
		    		Intent intent= new Intent();
            		intent.setClass(tabActivity, HelpActivity.class);
                    intent.putExtra("EXTRA_HELPCODE", String.valueOf(err));
					startActivity(intent);
            	}catch(Exception e){
					e.printStackTrace();
				}
            }
        });
        

        builder.setView(view_failuer);
        // Back does not close it; only the two items cancel it.
        builder.setCancelable(false);
        alertDialog_loginfailuer = builder.create();
        alertDialog_loginfailuer.show();
    }

    /**
     * Bound to the looper of the thread that builds the fragment, so Timer ticks from the Timer
     * thread update the TextView on that thread.
     */
    private Handler mLogintTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {			
            String mc_use;
            switch (msg.what) {
                case UPDATE_LOGINTIME_MSG:
                    if(!Config.vpn_portal_flag)
                    {
                    	loginTime++;
                    }
                    else
                    {
                    	loginTime = client.getLoginTime();
                    }
                    // For example, 3725 s gives 1 h, 2 min, 5 s, shown as 01:02:05; hours are not
                    // wrapped at 24.
                    long hour = loginTime / 3600;
                    long minute = (loginTime % 3600) / 60;
                    long second = (loginTime % 3600) % 60;
                    mc_use = String.format("%02d", hour)+":"+String.format("%02d", minute)+":"+String.format("%02d", second);
                    mTextViewLoginTime.setText(mc_use);

                    break;
            }
        }

    };
    public BroadbandFragment() {
    }
    PortalAndroidClient client = PortalAndroidClient.getInstance();
    /**
     * Packs a portal result into a Message, using the result's ordinal as what, so myHandler
     * handles it like VPN events.
     */
    PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
		
		@Override
		public void call(PortalAndroidClient.LoginResult result, int errcode,
				String description) {
			Message msg = new Message();
			msg.what = result.ordinal();
			Bundle bundle=new Bundle();  
			bundle.putInt("errcode", errcode);
			bundle.putString("description", description);
			msg.setData(bundle);
			myHandler.sendMessage(msg);
		}
	};
	
    /**
     * Turns what back into a LoginResult through its ordinal, so senders must use a valid ordinal.
     * Only LOGOUT_END is acted on; messages from stateChanged carry no description, so it is null
     * there.
     */
    Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			PortalAndroidClient.LoginResult res = PortalAndroidClient.LoginResult.values()[msg.what];
			int errcode = msg.getData().getInt("errcode");
			String description = msg.getData().getString("description");
			switch (res) {
			case LOGOUT_END:{
				// Cancelled on both success and failure, and also when a DISABLED state arrives
				// without a click.
				progressDialog.cancel();
				
				TabActivity tabActivity = (TabActivity)getActivity();
				   
            // The heartbeat service is stopped whether or not the logout succeeded.
            if(Config.HEART_SWITCH)
            {
            	Intent intentService = new Intent(getActivity(), HeartBeatService.class);
				getActivity().stopService(intentService);
            }	            

                if(errcode == 0){
                	// The clock is stopped before the fragment is swapped, so no more ticks reach
                	// the old TextView.
                	if(mLoginTimer != null) {
                		mLoginTimer.cancel();
                		mLoginTimer = null;
                	}
                	if(loginTimerTask != null) {
                		loginTimerTask.cancel();
                		loginTimerTask = null;
                	}
                	try{
                        if(!Config.vpn_portal_flag)
                        {
                            // Saving 0 makes the next onCreateView see no positive start and count
                            // from zero.
                            tabActivity.saveVpnstarttime(0L);

                            stopVpnService();
                        }
    					// onCreateView reads this extra when the screen is built again.
    					tabActivity.getIntent().putExtra("EXTRA_ISONLINE", "false");
    					FragmentManager fm=tabActivity.getSupportFragmentManager();
    					
    					// commitAllowingStateLoss lets the swap go through even after the activity
    					// has saved its state, where commit would throw.
    					fm.beginTransaction().replace(R.id.fg_broadband, LoginFragment.newInstance(null,null)
    					).commitAllowingStateLoss();
    					breakOff.setEnabled(false);
                    }catch(Exception e){
						e.printStackTrace();
						Log.e("LOGOUT_END","into try catch");
					}
                }else{
                	disconnectFailure(errcode, description);
                }
				break;
			}
			default:
				break;
			}
		}
	};

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_broadband, container, false);
        logger.error("into BroadbandFragment oncreateview");
        // Created here but shown only when the button is clicked; myHandler cancels it.
        progressDialog = new ProgressDialog(this.getActivity());
        
        progressDialog.setTitle("加载中");
        progressDialog.setMessage("正在连接服务器，请稍后...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        
        TabActivity tabActivity = (TabActivity)getActivity();
        // The value is only checked for null and logged.
        String isOnLine = tabActivity.getIntent().getStringExtra("EXTRA_ISONLINE");
        if(isOnLine==null){
        	logger.error("isOnLine is invalid");
        }
        
    	if(Config.HEART_SWITCH)
    	{
    		Intent intentService = new Intent(tabActivity, HeartBeatService.class);  		 
    		tabActivity.startService(intentService); 
    	}

        breakOff = (Button) rootview.findViewById(R.id.bt_breakoff);
        adImageView = (ImageView) rootview.findViewById(R.id.iv_guanggao);
        // Needs adImageView to be assigned first.
        setAdSize();

       
        breakOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	progressDialog.show();
            	if(!Config.vpn_portal_flag)
                {
                	TabActivity tabActivity=(TabActivity)getActivity();
					if(tabActivity != null)
						tabActivity.mService.disconnect();
                }
                else
                {
                    // The outcome comes back through callback and myHandler.
                    client.disconnect(callback);
                }
            }
        });

        if(!Config.vpn_portal_flag) {
            // The start time is stored in milliseconds. For example, a start of 1,000,000 and now
            // of 1,065,000 gives 65 s. If no positive value is stored, the count starts at 0 and
            // now is saved as the start. The count starts one below, because the direct message
            // below adds one before it is first shown.
            loginTime = tabActivity.getVpnstarttime();
            long now_current_time = System.currentTimeMillis();
            if (loginTime > 0) {
                loginTime = (now_current_time - loginTime)/1000 - 1;
            } else {
                loginTime = -1;
                tabActivity.saveVpnstarttime(now_current_time);
            }
        }

        mTextViewLoginTime = (TextView) rootview.findViewById(R.id.tv_time);
        // The task only posts a message, because the TextView must not be touched from the Timer
        // thread.
        loginTimerTask = new TimerTask() {

            @Override
            public void run() {
                mLogintTimeHandler.sendEmptyMessage(UPDATE_LOGINTIME_MSG);
            }
        };
        mLoginTimer=new Timer();

        // The first tick comes after one second, then one each second.
        mLoginTimer.schedule(loginTimerTask,1000,1000);
        mLogintTimeHandler.sendEmptyMessage(UPDATE_LOGINTIME_MSG);
                    
        if(!Config.vpn_portal_flag)
        {
        	// After registering, one direct stateChanged call handles the current state; if the
        	// tunnel is already DISABLED, logout handling runs at once.
        	if(tabActivity.mService != null){
        		
        		logger.error("mService.registerListener*****************");
                tabActivity.mService.registerListener(this);
                stateChanged();
        		
        	}
        }

        return rootview;
    }

    @Override 
    public void onDestroy() {
                super.onDestroy();
                // A session left without logging out still has its timer running.
                if(mLoginTimer != null) {
                    mLoginTimer.cancel();
                }
                // In VPN mode the listener is removed so the service stops calling this fragment.
                if(!Config.vpn_portal_flag)
                {
                    Log.e("onDestroy","into on destroy");
                	stopVpnService();
                }
    }
    
    /**
     * Fills the screen width at a 16:9 ratio. The division runs first and truncates: 1080 px gives
     * 1080/16 = 67, times 9 = 603, not 607.
     */
    private void setAdSize(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;  
        int h_screen = w_screen / 16 * 9;

        ViewGroup.LayoutParams lp = adImageView.getLayoutParams();

        lp.width = w_screen;
        lp.height = h_screen;

        adImageView.setLayoutParams(lp);

        adImageView.setMaxWidth(w_screen);
        adImageView.setMaxHeight(h_screen);
    }

}
