package com.seltevo.vkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.seltevo.vkeeper.activitys.AboutActivity;
import com.seltevo.vkeeper.activitys.HintActivity;
import com.seltevo.vkeeper.activitys.NetClosedActivity;
import com.seltevo.vkeeper.start.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.vpn.VpnHttpServer;

/** The tab screen: settings tab, about screen, Wi-Fi watch and crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class TabScreenTest {

    private final AppHost host = new AppHost();
    private VpnHttpServer server;
    private Activity tab;

    @Before
    public void setUp() throws Exception {
        server = VpnHttpServer.start(0, 0, Config.version);
        host.app.getSharedPreferences("vpnpro", Context.MODE_PRIVATE).edit().putString("VersionIP", "127.0.0.1")
                .putString("versionPort", String.valueOf(server.getVersionPort()))
                .putString("SelfUrl", "http://localhost:8000/self").commit();
        host.app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        Config.PGY_SHOW = false;
    }

    private void openSettingsTab() {
        tab = host.start();
        tab.findViewById(R.id.btg_set).performClick();
        host.idle(500);
        assertEquals("设置", ((TextView) tab.findViewById(R.id.mTab_toolbar)).getText().toString());
    }

    @Test
    public void settingsRowsOpenSchoolSettingsSelfServiceAndAbout() {
        openSettingsTab();
        tab.findViewById(R.id.set_school).performClick();
        assertTrue(host.follow() instanceof HintActivity);

        tab.findViewById(R.id.set_self).performClick();
        Intent self = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, self.getAction());
        assertEquals("http://localhost:8000/self", self.getDataString());

        tab.findViewById(R.id.set_about).performClick();
        Activity about = host.follow();
        assertTrue(about instanceof AboutActivity);
        assertEquals("VKeeper", ((TextView) about.findViewById(R.id.appName)).getText().toString());
        assertEquals("SelteVo", ((TextView) about.findViewById(R.id.firmName)).getText().toString());
        assertEquals(Config.version, ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.rl_update).performClick();
        assertTrue(host.await(20000, () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void wifiOffShowsNetClosedBarUntilAnAddressIsBack() {
        tab = host.start();
        View bar = tab.findViewById(R.id.netClosed);
        host.wifi(null);
        host.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        host.idle(100);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        assertTrue(host.follow() instanceof NetClosedActivity);

        host.wifi("10.0.2.16");
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        host.idle(100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void crashReportingAsksForTheMicrophoneAndToastsARefusal() {
        Config.PGY_SHOW = true;
        tab = host.start();
        ShadowActivity.PermissionsRequest asked = shadowOf(tab).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        tab.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("语音权限已经被禁止", ShadowToast.getTextOfLatestToast());
    }
}
