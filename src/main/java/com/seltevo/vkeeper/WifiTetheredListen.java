/*
 * Watches for USB or Bluetooth tethering and forces a portal logout when it is found. start()
 * registers a receiver for Bluetooth ACL connections and creates a two-thread scheduled pool that
 * runs UpdateTask at once and then every 5 seconds, each run polling the tethered interface list.
 * The receiver and the poll both post message 1 to disconnectHandler, which shows a toast and
 * calls portalAndroidClient.disconnect with callback. callback turns the result into a Message for
 * myHandler, which calls the CallBack when the result is LOGOUT_END. stop() must follow start(),
 * since it uses the pool and future that start() creates.
 */
package com.seltevo.vkeeper;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seltevo.vkeeper.PortalAndroidClient.LoginResult;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//监听USB和蓝牙共享状态
public class WifiTetheredListen {
    private final Logger logger = LoggerFactory.getLogger(WifiTetheredListen.class);
    private Context mContext;
    private PortalAndroidClient portalAndroidClient;

    /**
     * Numbers the pool's threads; start() replaces it with a fresh counter on each call.
     */
    private AtomicInteger threadId;
    protected ScheduledExecutorService executor;
    /**
     * Holds the most recently scheduled UpdateTask; stop() sets it to null, and a null here is
     * what stops the task from rescheduling itself.
     */
    private AtomicReference<Future<?>> updateFuture;
    /**
     * Called after logout ends; a null value is checked for and skipped.
     */
    private CallBack mCallBack;
    public interface CallBack {
        public void call();
    }
    /**
     * Only stores references; no receiver or task exists until start().
     */
    WifiTetheredListen(Context context, PortalAndroidClient client, CallBack callBack) {
        mContext = context;
        portalAndroidClient = client;
        mCallBack = callBack;
    }
    /**
     * Synchronized so that UpdateTask, which reads updateFuture under the same lock, cannot see it
     * before the first future has been stored.
     */
    synchronized void start() {
        try {
            final IntentFilter bluetoothFilter = new IntentFilter();
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mContext.registerReceiver(bluetoothReceiver, bluetoothFilter);
            logger.error("registerReceiver bluetoothReceiver ok");
        } catch (Exception e) {
            // A failed registration is only logged, and start() goes on to set up the polling.
            logger.error("registerReceiver bluetoothReceiver failed--" + e.toString());
        }

        threadId = new AtomicInteger(0);
        updateFuture = new AtomicReference<Future<?>>();
        executor = Executors.newScheduledThreadPool(2, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, "portal-client-thread-" + threadId.incrementAndGet());
            }
        });

        // updateFuture was just created, so future is always null here and the first task is
        // always scheduled, with a delay of 0.
        Future<?> future = updateFuture.get();
        if (future == null || future.isDone() || future.isCancelled()) {
            updateFuture.compareAndSet(future, executor.schedule(new UpdateTask(5), 0, TimeUnit.SECONDS));
        }
    }
    void stop() {
        // Clearing the reference first means a run already in progress reads null and does not
        // schedule another one.
        Future<?> future = updateFuture.getAndSet(null);
        if (future == null || future.isDone()) {
            logger.info("update task not running or already done.");
        } else {
            logger.info("stop update task cancelling");
            future.cancel(true);
        }
        executor.shutdownNow(); // start() makes a new pool each time

        try {
            // unregisterReceiver throws if the receiver is not registered; that case is caught and
            // logged.
            mContext.unregisterReceiver(bluetoothReceiver);
            logger.error("unregisterReceiver bluetoothReceiver ok");
        } catch (Exception e) {
            logger.error("unregisterReceiver bluetoothReceiver failed--" + e.toString());
        }
    }
    /**
     * Runs one poll and then schedules itself again after interval seconds, for as long as
     * updateFuture is non-null.
     */
    class UpdateTask implements Runnable {
        private final Logger logger = LoggerFactory.getLogger(UpdateTask.class);
        final int interval;
        UpdateTask(int interval) {
            this.interval = interval;
        }
        public void run() {
            try {
                boolean coverUsb = getUsbTethered();
                // The disconnect and the toast are posted to disconnectHandler so they run on that
                // handler's thread, not on the pool thread.
                if (coverUsb) {
                    logger.error("Battery=====call client.disconnect");
                    Message msg = new Message();
                    msg.what= 1;
                    disconnectHandler.sendMessage(msg);
                }
                Future<?> future; // read once start(), which holds the lock, has stored the first one
                synchronized (WifiTetheredListen.this) { future = updateFuture.get(); }
                // Null means stop() has run, so returning here ends the chain of runs.
                if (future == null) {
                    return;
                }

                // The new future is stored only if updateFuture still holds the one read above; a
                // schedule call after stop() has shut the pool down throws and is logged by the
                // catch.
                updateFuture.compareAndSet(future, executor.schedule(this, interval, TimeUnit.SECONDS));
            } catch (Exception e) {
                logger.error("update error", e);
            }
        }
    }
    /**
     * Any Bluetooth ACL connection triggers the same forced disconnect as a detected tether.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.error("bluetoothReceiver___" + action);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
               // Bluetooth device connected
                logger.error( "Battery==bluetoothReceiver===call client.disconnect");
                Message msg = new Message();
                msg.what= 1;
                disconnectHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Only what == 1 is acted on: it shows the toast and disconnects with callback, whose result
     * reaches myHandler.
     */
    Handler disconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(mContext.getApplicationContext(), "禁止网络共享，请重新登录！", Toast.LENGTH_LONG).show();
                    portalAndroidClient.disconnect(callback);
                    break;
                default:
                    break;
            }
        }
    };
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message myMsg) {
            // what carries a LoginResult ordinal, matching the encoding in callback; an ordinal
            // outside the enum would throw here.
            LoginResult loginResult = LoginResult.values()[myMsg.what];
            int errcode = myMsg.getData().getInt("errcode");
            logger.error("handleMessage____" + loginResult.name() + ":" + errcode);
            switch (loginResult) {
                case LOGOUT_END:
                    if(mCallBack!=null){
                        mCallBack.call();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Packs each client result into a Message so myHandler handles it on its own thread; myHandler
     * reads only errcode, not description.
     */
    public PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
        public void call(LoginResult loginResult, int errcode, String description) {
            Message msg = new Message();
            msg.what = loginResult.ordinal();
            Bundle bd = new Bundle();
            bd.putInt("errcode", errcode);
            bd.putString("description", description);
            msg.setData(bd);
            myHandler.sendMessage(msg);
        }
    };

    // rndis0 is the USB tethering interface, bt-pan the Bluetooth one
    public boolean getUsbTethered() {
        // getTetheredIfaces is called by reflection; any failure, including a null array, is
        // caught and reported as not tethered.
        try{
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> mConnectivityManagerClass = mConnectivityManager.getClass();
            Method methodTerethering = mConnectivityManagerClass.getMethod("getTetheredIfaces");
            String[] tethering_array = (String[]) methodTerethering.invoke(mConnectivityManager);
            // Returns true at the first matching name; for example, ["wlan0", "rndis0"] returns
            // true on the second element, while ["wlan0"] alone falls through to false.
            for (int i = 0; i < tethering_array.length; i++) {
                logger.error("item[i]___" + tethering_array[i]);
                if ("rndis0".equals(tethering_array[i]) || tethering_array[i]=="rndis0") { // usb
                    logger.error("getTetheredIfaces==do usbconnected");
                    return true;
                }
                if ("bt-pan".equals(tethering_array[i]) || tethering_array[i]=="bt-pan") { // bluetooth
                    logger.error("getTetheredIfaces==do bluetoothconnected");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error( "getTetheredIfaces==Exception__" +e.toString());
        }
        return false;
    }


}
