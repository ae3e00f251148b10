/*
 * Stores the running Application in a static field during onCreate, so code without a Context can
 * reach the app context.
 */
package com.seltevo.vkeeper;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

}
