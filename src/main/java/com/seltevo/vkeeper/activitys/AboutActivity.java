/*
 * Shows the app's name, icon, vendor and version from Config, and runs a manual update check. A
 * click on the update row calls CheckVersion, which is gated by versionChecking (0 idle, 1
 * checking, 2 downloading). In portal mode it asks PortalAndroidClient, whose callback reaches
 * myHandler; otherwise it runs VpnCheckVersionAsyncTask, which queries an HTTP endpoint and passes
 * a code to updateResponse. Both paths handle codes the same way: 0 opens a confirm dialog and
 * other codes show toasts. Accepting the dialog queues a DownloadManager download and registers a
 * receiver that opens the package installer when that download completes. new_version and
 * vpn_downurl carry data from the check to the dialog.
 */
package com.seltevo.vkeeper.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevo.vkeeper.Config;
import com.seltevo.vkeeper.MyApplication;
import com.seltevo.vkeeper.PortalAndroidClient;
import com.seltevo.vkeeper.PortalAndroidClient.LoginResult;
import com.seltevo.vkeeper.PortalAndroidClient.ResultCallBack;
import com.seltevo.vkeeper.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutActivity extends Activity implements OnClickListener {
	private final Logger logger = LoggerFactory.getLogger(AboutActivity.class);
	private RelativeLayout rl_update;
	private LinearLayout mAb_back;
	/**
	 * The shared client instance, fetched in onCreate.
	 */
	PortalAndroidClient client;
	protected static final String TAG = "NK_AboutActivity";
	/**
	 * The last confirm dialog shown; its two buttons cancel it.
	 */
	AlertDialog version_progressDialog;
	VpnCheckVersionAsyncTask vpnCheckVersionAsyncTask;
	/**
	 * Results are forwarded only while a check or download is active; once versionChecking is back
	 * to 0 (after back or cancel), late results are dropped.
	 */
	public ResultCallBack callback = new ResultCallBack() {
		public void call(LoginResult loginResult, int errcode, String description) {
			logger.error("callback versionChecking__" + versionChecking);
			if (versionChecking != 0) {
				Message msg = new Message();
				msg.what = loginResult.ordinal();
				Bundle bd = new Bundle();
				bd.putInt("errcode", errcode);
				bd.putString("description", description);
				msg.setData(bd);
				myHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Handles only UPDATE_VERSION, with the same branches as updateResponse. In portal mode it
	 * first reads the new version from the client whenever the result names a known version (0 or
	 * VERSION_CURRENT).
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message myMsg) {

			LoginResult loginResult = LoginResult.values()[myMsg.what];
			int errcode = myMsg.getData().getInt("errcode");

			switch (loginResult) {
			case UPDATE_VERSION:

				//门户模式下从客户端获取最新版本
				if (Config.vpn_portal_flag) {
					if ((errcode == 0) || (errcode == PortalAndroidClient.VERSION_CURRENT)) {
						new_version = client.getNewVersion();
					}
				}
				if (errcode == 0) {

					String downpath = null;
					if (Config.vpn_portal_flag) {
						downpath = client.getAppDownUrl();
					} else {
						downpath = vpn_downurl;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
					View inflate = getLayoutInflater().inflate(R.layout.checkversion, null);
					TextView message = (TextView) inflate.findViewById(R.id.failure_title3);
					TextView cancleText = (TextView) inflate.findViewById(R.id.tv_cancle);
					TextView okText = (TextView) inflate.findViewById(R.id.help);
					LinearLayout cancle = (LinearLayout) inflate.findViewById(R.id.failure_item2);
					LinearLayout ok = (LinearLayout) inflate.findViewById(R.id.failure_item3);

						// Without a known version number, the prompt uses generic wording.
						if (new_version != null) {
							message.setText("是否升级到版本" + new_version);
						} else {
							message.setText("检测到新版本，是否升级");
						}
										
					message.setTextSize(16);
					cancleText.setText("以后在说");
					okText.setText("马上更新");
					cancle.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Resetting both fields makes the next click start a fresh query
							// instead of taking the VERSION_CURRENT shortcut in CheckVersion.
							new_version = null;
							versionChecking = 0;
							version_progressDialog.cancel();
						}
					});
					// The local is copied to a final variable so the anonymous listener can use
					// it.
					final String downloadPath = downpath;
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							version_progressDialog.cancel();
							downloadAndInstallUpdateApk(getApplicationContext(), downloadPath, new_version);
						}
					});
					builder.setView(inflate);
					// Not cancelable, so only the two buttons can close it, and both of them
					// update versionChecking.
					builder.setCancelable(false);
					version_progressDialog = builder.create();
					version_progressDialog.show();
				} else if (errcode == 12 ) {
					Toast.makeText(getApplicationContext(), "正在检查新版本", Toast.LENGTH_LONG).show();
				} else if (errcode == 14 ) {
					Toast.makeText(getApplicationContext(), "正在下载新版本", Toast.LENGTH_SHORT).show();
				} else {
					versionChecking = 0;
					if (errcode == PortalAndroidClient.VERSION_CURRENT) {
						Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
					} else if (errcode == 11) {
						Toast.makeText(getApplicationContext(), "无法下载，请在网页下载更新", Toast.LENGTH_SHORT).show();
					} else if (errcode == 13) {
						Toast.makeText(getApplicationContext(), "版本下载失败", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), "检查新版本失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Filled by the portal client or the async task; onResume clears it.
	 */
	String new_version = "";
	int versionChecking = 0; //0：未检查   1：正在检查   2：检查到新版本，正在下
	 /**
	  * The download URL from the async task, used only outside portal mode.
	  */
	 String vpn_downurl = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initViews();
		addListener();
		client = PortalAndroidClient.getInstance();
		versionChecking = 0;
	}

	private void initViews() {
		TextView tv_version = (TextView) this.findViewById(R.id.tv_version);
		TextView appName = (TextView) this.findViewById(R.id.appName);
		ImageView appIcon = (ImageView) this.findViewById(R.id.appIcon);
		TextView firmName = (TextView) this.findViewById(R.id.firmName);
		if(Config.copyIsSeltevo){
			firmName.setText(R.string.SelteVo);
		}else{
			firmName.setText(R.string.NewRoad);
		}
		// A style that matches none of these leaves the layout's default name and icon.
		if (Config.myStyle.equals("WeNet")) {
			appName.setText(R.string.WeNet);
			appIcon.setImageResource(R.mipmap.logo_wenet);
		} else if (Config.myStyle.equals("NetKeeper")) {
			appName.setText(R.string.NetKeeper);
			appIcon.setImageResource(R.mipmap.logo_nk);
		} else if (Config.myStyle.equals("VKeeper")) {
			appName.setText(R.string.VKeeper);
			appIcon.setImageResource(R.mipmap.logo_vkeeper);
		}
		tv_version.setText(Config.version);
        rl_update = (RelativeLayout) this.findViewById(R.id.rl_update);
		mAb_back = (LinearLayout) this.findViewById(R.id.mAb_Llback);

	}

	private void addListener() {
		rl_update.setOnClickListener(this);
		mAb_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mAb_Llback:
			onBackPressed();
			break;
		case R.id.rl_update:
        	if(Config.QR_SWITCH){
				CheckVersion();
		        }else{
				CheckVersion();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps a result code to UI. Codes 12 and 14 leave versionChecking as it is, because a check or
	 * download is still active. Code 0 keeps it at 1 until a dialog button is pressed. Any other
	 * code resets it to 0; for example, 1098 from the async task resets it and shows the generic
	 * failure toast.
	 */
	private void updateResponse(int errcode) {
		if (errcode == 0) {

			String downpath = null;
			if (Config.vpn_portal_flag) {
				downpath = client.getAppDownUrl();
			} else {
				downpath = vpn_downurl;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
			View inflate = getLayoutInflater().inflate(R.layout.checkversion, null);
			TextView message = (TextView) inflate.findViewById(R.id.failure_title3);
			TextView cancleText = (TextView) inflate.findViewById(R.id.tv_cancle);
			TextView okText = (TextView) inflate.findViewById(R.id.help);
			LinearLayout cancle = (LinearLayout) inflate.findViewById(R.id.failure_item2);
			LinearLayout ok = (LinearLayout) inflate.findViewById(R.id.failure_item3);

				if (new_version != null) {
					message.setText("是否升级到版本" + new_version);
				} else {
					message.setText("检测到新版本，是否升级");
				}
							
			message.setTextSize(16);
			cancleText.setText("以后在说");
			okText.setText("马上更新");
			cancle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new_version = null;
					versionChecking = 0;
					version_progressDialog.cancel();
				}
			});
			final String downloadPath = downpath;
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					version_progressDialog.cancel();
					downloadAndInstallUpdateApk(getApplicationContext(), downloadPath, new_version);
				}
			});
			builder.setView(inflate);
			builder.setCancelable(false);
			version_progressDialog = builder.create();
			version_progressDialog.show();
		} else if (errcode == 12 ) {
			Toast.makeText(getApplicationContext(), "正在检查新版本", Toast.LENGTH_LONG).show();
		} else if (errcode == 14 ) {
			Toast.makeText(getApplicationContext(), "正在下载新版本", Toast.LENGTH_SHORT).show();
		} else {
			versionChecking = 0;
			if (errcode == PortalAndroidClient.VERSION_CURRENT) {
				Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
			} else if (errcode == 11) {
				Toast.makeText(getApplicationContext(), "无法下载，请在网页下载更新", Toast.LENGTH_SHORT).show();
			} else if (errcode == 13) {
				Toast.makeText(getApplicationContext(), "版本下载失败", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "检查新版本失败", Toast.LENGTH_SHORT).show();
			}
		}
	
	
	}
	
    
	/**
	 * Setting state 2 makes later clicks answer with code 14 instead of starting another check.
	 */
	public void downloadAndInstallUpdateApk(Context ctx, String path, String version) {

		  versionChecking = 2;

		  File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		  // For style VKeeper and version 3.0, this is VKeeper-update-3.0.apk in the public
		  // Downloads directory.
		  String dest = directory + File.separator + Config.myStyle + "-update-" + version+".apk";
		  Log.e(TAG, "Downloading to {" + dest + "}");
		  // If the directory cannot be created, code 11 resets the state and asks the user to
		  // download from the web.
		  if (!directory.exists() && !directory.mkdirs()) {
		      Log.e(TAG, "无法创建目录");
		      updateResponse(11);
		      return;
		  }

		  DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
		  request.setTitle("正在下载更新");
		  request.setDescription(Config.myStyle + "正在下载更新文件.");
		  request.setDestinationUri(Uri.parse("file://" + dest));
		  final DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);

		  // The id is kept so the receiver can ignore completion broadcasts for other downloads.
		  final long downloadId = downloadManager.enqueue(request);

		  BroadcastReceiver onComplete = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		          long myDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		          if (downloadId == myDwonloadID) {
		              Uri file=downloadManager.getUriForDownloadedFile(downloadId);
		              // A null URI is reported as code 13, which resets the state.
		              if (file != null) {
		                  Intent install = new Intent(Intent.ACTION_VIEW);
		                  // NEW_TASK is needed because the activity is started from a non-Activity
		                  // context.
		                  install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                  versionChecking = 0;
		                  Log.e(TAG, "Downloaded: " + file.toString());
		                  install.setDataAndType(file, "application/vnd.android.package-archive");
		                  context.startActivity(install);
		              } else {
		                  updateResponse(13);
		              }
		              // The receiver removes itself after its own download finishes, whether or
		              // not that succeeded.
		              ctx.unregisterReceiver(this);
		          }
		      }
		  };
		  ctx.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}



	//手动更新版本
	private void CheckVersion() {

		logger.error("CheckVersion,new_version is " + new_version);
		// While a check (1) or a download (2) is active, a click only shows the matching toast.
		if(versionChecking == 1){
			updateResponse(12);
		}else if(versionChecking == 2){
			updateResponse(14);
		}else{
			// The state is marked as checking before dispatching, so repeated clicks are turned
			// away.
			versionChecking = 1;
			// This avoids a network call when an earlier check on this screen returned a version
			// containing the current one; for example, "2.0" against Config.version "2.0" gives
			// VERSION_CURRENT.
			if ((new_version != null) && (new_version.contains(Config.version))) {
				updateResponse(PortalAndroidClient.VERSION_CURRENT);
			} else {
				if (Config.vpn_portal_flag) {
					client.checkVersionUpdate(callback);
				} else {
					try {
						// A task that is still running is left alone rather than starting a second
						// one.
						if ((vpnCheckVersionAsyncTask != null) && (vpnCheckVersionAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
							//OK, nothing to do
							logger.error("vpnCheckVersionAsyncTask is running");
						} else {
							logger.error("call vpnCheckVersionAsyncTask.execute");
							vpnCheckVersionAsyncTask = new VpnCheckVersionAsyncTask();
							vpnCheckVersionAsyncTask.execute();
						}
					} catch (Exception e) {
						// If the task cannot be executed, this is reported as code 13.
						updateResponse(13);
					}
				}
			}
		}

	}

    @Override
    protected void onResume() {
	    super.onResume();
		// Clearing the version makes every return to this screen perform a real check.
		new_version = null;
    }

	@Override
	public void onBackPressed() {
		logger.error("onBackPressed cancle versionChecking__" + versionChecking);
		// Resetting the state makes any later portal callback be dropped.
		versionChecking = 0;
		super.onBackPressed();
	}

	/**
	 * Reads the port from the vpnpro preferences, defaulting to "8080".
	 */
	public static String getVersionPort() {
		SharedPreferences sharepre = MyApplication.getAppContext().getSharedPreferences("vpnpro", Context.MODE_PRIVATE);
		String port = sharepre.getString("versionPort", "8080");
		return port;
	}

	private class VpnCheckVersionAsyncTask extends AsyncTask<Object, Integer, Integer> {

		public VpnCheckVersionAsyncTask() {
		}

		@Override
		protected Integer doInBackground(Object... params) {

			// Any failure below leaves this value, which reaches updateResponse's final else
			// branch and shows the generic failure toast.
			int ret=1098;   //1098  操作失败

			String versionIp = getSharedPreferences("vpnpro", MODE_PRIVATE).getString("VersionIP", null);
			// The host comes from the VersionIP preference, the port from getVersionPort, and the
			// path ends with the current version.
			String url = "http://" + versionIp + ":" + getVersionPort() + "/checkupdate/android/" + Config.version ;
			logger.error("VpnCheckVersionAsyncTask url: " + url);

			// Ten-second connect and read timeouts bound how long the user waits before a failure
			// code is returned.
			OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.readTimeout(10, TimeUnit.SECONDS)
					.build();

			final Request request = new Request.Builder()
					.url(url)
					.get()        //默认就是GET请求，可以不写
					.build();
			try (Response response = okHttpClient.newCall(request).execute()) {
				if (response.isSuccessful())
				{
					logger.error("get success response is : " + response);
					String json = "{}";
					try {
						json = response.body().string();
						logger.error("json is : " + json);
						// Expects an "app" member whose text parses to an object with version and
						// up_to_date, plus download_url when it is not up to date; a missing key
						// throws JSONException and keeps 1098.
						JSONObject jsonobject=new JSONObject(json);
						String app_json=jsonobject.getString("app");
						logger.error("app_json is : "+app_json);
						JSONObject app_jsonobject=new JSONObject(app_json);
						// new_version is written on the background thread before the result is
						// posted.
						new_version=app_jsonobject.getString("version");
						boolean up_to_date=app_jsonobject.getBoolean("up_to_date");
						// up_to_date false yields code 0 and stores the URL; true yields
						// VERSION_CURRENT.
						if(!up_to_date)           //false
						{
							ret=0;
							vpn_downurl=app_jsonobject.getString("download_url");
							logger.error("vpn_downurl is : "+vpn_downurl);
						}else
						{
							ret=PortalAndroidClient.VERSION_CURRENT;           //已经是最新版本
						}
						response.close();

					} catch (JSONException e) {
						e.printStackTrace();
						logger.error("VpnCheckVersionAsyncTask failed, JSONException: " + e.getMessage());
					}
				}else
				{
					logger.error("VpnCheckVersionAsyncTask failed, response is not sucess: " + response);
				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("VpnCheckVersionAsyncTask failed, SocketTimeoutException: " + e.getMessage());
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, where updateResponse builds dialogs and toasts.
			updateResponse(result);
		}
	}

}
