package com.seltevo.vkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.seltevo.vkeeper.activitys.HelpActivity;
import com.seltevo.vkeeper.activitys.TabActivity;
import com.seltevo.vkeeper.log.LogActivity;
import com.seltevo.vkeeper.start.AppHost;

import java.net.ServerSocket;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import stubs.vpn.VpnHttpServer;

/** VPN variant: login checks, probes, strongSwan start, online screen, failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class VpnLoginTest {

    private AppHost host;
    private VpnHttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = VpnHttpServer.start(0, 0, "1.1.10");
    }

    @After
    public void tearDown() {
        server.stop();
        Config.LOGSDISPLAY_SWITCH = false;
    }

    /** The school settings saved, then a second start: the tab screen with its login tab. */
    private TabActivity open(String serviceHost, int port) {
        host.app.getSharedPreferences("vpnpro", Context.MODE_PRIVATE).edit()
                .putString("ServiceIp", "127.0.0.1").putString("ServiceHost", serviceHost)
                .putString("ServicePort", String.valueOf(port)).putString("VersionIP", "127.0.0.1")
                .putString("versionPort", String.valueOf(server.getVersionPort())).commit();
        host.app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
        return (TabActivity) host.start();
    }

    private void login(Activity tab, String user, String password) {
        ((EditText) tab.findViewById(R.id.et_username)).setText(user);
        ((EditText) tab.findViewById(R.id.et_password)).setText(password);
        tab.findViewById(R.id.bt_login).performClick();
    }

    private Dialog awaitFailure() {
        assertTrue(host.await(30000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.failure_title2) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginReachesOnlineScreenAndDisconnectReturns() {
        TabActivity tab = open("localhost", server.getServicePort());
        login(tab, "student", "secret");
        assertTrue(host.await(30000, () -> tab.findViewById(R.id.tv_time) != null));
        assertEquals(VpnStateService.State.CONNECTED, VpnStateService.getState());
        host.runServices();
        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().get(0).getId());

        TextView time = tab.findViewById(R.id.tv_time);
        assertTrue(host.await(5000, () -> !"00:00:00".equals(time.getText().toString())));

        tab.findViewById(R.id.bt_breakoff).performClick();
        assertTrue(host.await(5000, () -> "false".equals(tab.getIntent().getStringExtra("EXTRA_ISONLINE"))));
        assertEquals(VpnStateService.State.DISABLED, VpnStateService.getState());
    }

    private static Set<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"))
                .collect(Collectors.toSet());
    }

    /** Rotations: during the probes, and twice on the online screen, the second before the rebind. */
    @Test
    public void rebuiltScreensDropTheProbesAndStopTheOnlineTimer() throws Exception {
        TabActivity tab;
        try (ServerSocket silent = new ServerSocket(0)) {
            tab = open("localhost", silent.getLocalPort());
            login(tab, "student", "secret");
            Thread.sleep(500);
            tab.recreate();
            host.idle(500);
        }
        host.idle(1000);
        assertNull(host.service(CharonVpnService.class));

        host.app.getSharedPreferences("vpnpro", Context.MODE_PRIVATE).edit()
                .putString("ServicePort", String.valueOf(server.getServicePort())).commit();
        Set<Thread> before = timers();
        TabActivity rebuilt = TabActivity.getinstance();
        host.current = rebuilt;
        login(rebuilt, "student", "secret");
        assertTrue(host.await(30000, () -> rebuilt.findViewById(R.id.tv_time) != null));
        Set<Thread> online = timers();
        online.removeAll(before);
        assertEquals(1, online.size());
        rebuilt.recreate();
        rebuilt.recreate();
        host.idle(500);
        assertTrue(host.await(5000, () -> online.stream().noneMatch(Thread::isAlive)));
    }

    @Test
    public void inputChecksStopTheLogin() {
        TabActivity tab = open("localhost", server.getServicePort());
        String[][] cases = {{"", "", "用户名、密码为空"}, {"", "pw", "用户名为空"}, {"a b", "pw", "用户名非法"},
                {"ab", "", "密码为空"}, {"ab", "p w", "密码非法"}};
        for (String[] c : cases) {
            login(tab, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        host.idle(500);
        assertNull(host.service(CharonVpnService.class));
    }

    @Test
    public void serviceWithoutServerGivesCode7AndItsHelpPage() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        TabActivity tab = open("localhost", closed);
        login(tab, "student", "secret");
        Dialog dialog = awaitFailure();
        assertEquals("错误号：7", ((TextView) dialog.findViewById(R.id.failure_title2)).getText().toString());

        dialog.findViewById(R.id.failure_item3).performClick();
        Activity help = host.follow();
        assertTrue(help instanceof HelpActivity);
        assertEquals("file:///android_asset/vpnhelps/7.html",
                shadowOf((android.webkit.WebView) help.findViewById(R.id.mFh_webview)).getLastLoadedUrl());
    }

    @Test
    public void unresolvableHostGivesCode8AndTheLogShowsIt() {
        Config.LOGSDISPLAY_SWITCH = true;
        TabActivity tab = open("no-such-host.invalid", server.getServicePort());
        login(tab, "student", "secret");
        Dialog dialog = awaitFailure();
        assertEquals("错误号：8", ((TextView) dialog.findViewById(R.id.failure_title2)).getText().toString());

        dialog.findViewById(R.id.failure_item4).performClick();
        Activity log = host.follow();
        assertTrue(log instanceof LogActivity);
        assertTrue(((TextView) log.findViewById(R.id.tv_log)).getText().toString().contains("vpnCheckNetWork failed"));
    }
}
