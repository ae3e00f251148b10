package com.seltevo.vkeeper.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.strongswan.android.logic.VpnStateService;

/**
 * What Android does around the app and Robolectric leaves to its caller: it starts the launcher
 * activity, runs the activities and services that the app starts or stops, binds the VPN state
 * service, and keeps the device on Wi-Fi. The start command and the tests run the app through it.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public Activity current;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost() {
        wifi("10.0.2.15");
        ServiceController<VpnStateService> state = Robolectric.buildService(VpnStateService.class).create();
        services.put(VpnStateService.class.getName(), state);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), state.get().onBind(new Intent()));
    }

    /** Puts the device on Wi-Fi with this IPv4 address, or turns Wi-Fi off with null. */
    public void wifi(String address) {
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE));
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            if (address != null) {
                shadowOf(info).setInetAddress(InetAddress.getByName(address));
                shadowOf(info).setMacAddress("02:00:00:00:00:01");
            }
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        wifi.setWifiState(address != null ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        wifi.setConnectionInfo(info);
    }

    /** Starts the app from its launcher intent, as a user does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return show(intent);
    }

    /**
     * A user's start: the launcher activity, the storage permission granted when the welcome
     * screen asks for it, its 3 s, then the activity that it opens.
     */
    public Activity start() {
        grantAsked(launch());
        idle(3000);
        return follow();
    }

    /** Grants the permission that this activity asked for last, as the user's answer. */
    public void grantAsked(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
    }

    /** Lets this much time pass on the main thread, with background work going on meanwhile. */
    public void idle(long millis) {
        for (long passed = 0; passed <= millis; passed += 100) {
            runServices();
            ShadowLooper.idleMainLooper(Math.min(100, millis - passed), TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits up to timeout ms until the condition holds, idling the main looper meanwhile. */
    public boolean await(long timeout, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(100);
        }
        return true;
    }

    /** Shows the next activity that the app started, or returns null when it started none. */
    public Activity follow() {
        runServices();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : show(next);
    }

    private Activity show(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            current = controller.get();
            ShadowLooper.idleMainLooper();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates and starts the services that the app started, and destroys those stopped. */
    public void runServices() {
        answerSystemDialogs();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service(started).startCommand(0, 1);
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                services.remove(entry.getKey()).destroy();
            }
        }
    }

    /**
     * Takes the system's dialogs off the list of started activities: the permission dialog (its
     * answer is grantAsked) and the VPN consent dialog, which it answers as a user who allows it.
     */
    private void answerSystemDialogs() {
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (current != null && next != null && (next.getComponent() == null
                || !app.getPackageName().equals(next.getComponent().getPackageName()))) {
            shadowOf(app).getNextStartedActivity();
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                shadowOf(current).receiveResult(next, Activity.RESULT_OK, null);
            }
        }
    }

    /** The running service of this class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        } else {
            controller.withIntent(intent);
        }
        return controller;
    }
}
