package com.seltevo.vkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.support.PortalManager;
import cn.com.seltevo.portal.client.support.SystemInformation;
import cn.com.seltevo.portal.pojo.Session;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltevo.vkeeper.activitys.TabActivity;
import com.seltevo.vkeeper.fragments.LoginFragment;
import com.seltevo.vkeeper.start.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.portal.PortalServer;

/** The portal variant on the portal server stand-in: start, login, logout, heartbeat, QR. */
@RunWith(RobolectricTestRunner.class)
public class PortalVariantTest {

    /**
     * Static and started once in startServer, so sessions persist from one test to the next unless
     * tearDown ends them.
     */
    private static PortalServer server;
    private final AppHost host = new AppHost();
    private TabActivity tab;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port. The server gets the app's own Config id and shared secret, and
        // offers version 1.2.0 with a download address.
        server = PortalServer.start(0, Config.id, Config.sharedSecret, "test0:test0", 3600, "1.2.0",
                "http://127.0.0.1/vkeeper.apk");
    }

    @Before
    public void setUp() {
        Config.vpn_portal_flag = true;
        // The ip in the query matches the Wi-Fi address that AppHost sets, 10.0.2.15.
        PortalAndroidClient.DETECT_URL = "http://127.0.0.1:" + server.getPort() + "/detect?ip=10.0.2.15";
    }

    /** Ends what a test left online at the stand-in, so that the next test starts offline. */
    @After
    public void tearDown() throws Exception {
        Config.vpn_portal_flag = false;
        // Static switches outlive a test in the same JVM, so every switch a test may set is turned
        // off here.
        Config.QR_SWITCH = Config.HEART_SWITCH = Config.GUARDPRIVATE_SWITCH = false;
        PortalManager portal = portal();
        Session left = portal.find("").getSession();
        if (left != null) {
            portal.disconnect(left.getId());
        }
        portal.close();
    }

    /** A second client of the stand-in, for this device's address. */
    private static PortalManager portal() {
        SystemInformation info = new SystemInformation();
        info.setId(Config.id);
        info.setOs(Config.os);
        info.setVersion(Config.version);
        info.setSharedSecret(Config.sharedSecret);
        info.setIp("10.0.2.15");
        Scheme scheme = new Scheme();
        scheme.setScheme("http");
        scheme.setServer("127.0.0.1");
        scheme.setPort(server.getPort());
        scheme.setUri("/portal/api");
        return PortalManager.createBuilder().setSystemInformation(info).setScheme(scheme).build();
    }

    /**
     * Returns only once the latest dialog is showing and contains the given view id, which tells
     * the update dialog from the failure dialog. The assertion fails after 20 s.
     */
    private Dialog awaitDialog(int id) {
        assertTrue(host.await(20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the app; the online check runs behind its progress dialog, then the update dialog. */
    private void start() {
        // host.start grants the storage permission and lets the welcome screen's 3 s pass, so the
        // activity it returns is the tab screen.
        tab = (TabActivity) host.start();
        assertNotNull(tab.progressDialog);
        Dialog update = awaitDialog(R.id.tv_cancle);
        assertFalse(tab.progressDialog.isShowing());
        assertEquals("是否升级到版本1.2.0", ((TextView) update.findViewById(R.id.failure_title3)).getText().toString());
        update.findViewById(R.id.failure_item2).performClick();
    }

    private void login(String user, String password) {
        ((EditText) tab.findViewById(R.id.et_username)).setText(user);
        ((EditText) tab.findViewById(R.id.et_password)).setText(password);
        tab.findViewById(R.id.bt_login).performClick();
    }

    private boolean online() {
        // The app reports its state in the tab activity's EXTRA_ISONLINE extra as "true" or
        // "false"; any other value, or no value, keeps the wait going.
        return host.await(20000, () -> "true".equals(tab.getIntent().getStringExtra(TabActivity.EXTRA_ISONLINE)));
    }

    private boolean offline() {
        return host.await(20000, () -> "false".equals(tab.getIntent().getStringExtra(TabActivity.EXTRA_ISONLINE)));
    }

    @Test
    public void loginReachesOnlineScreenAndLogoutReturns() {
        start();
        login("test0", "test0");
        assertTrue(online());
        assertTrue(host.await(5000, () -> tab.findViewById(R.id.tv_time) != null));
        // A successful login has to store non-empty context data and the user name in shared
        // preferences.
        assertTrue(tab.getSharedPreferences("ContextData", 0).getString("contextData", "").length() > 0);
        assertEquals("test0", tab.getSharedPreferences("Credentials", 0).getString("Credentials_username", null));

        tab.findViewById(R.id.bt_breakoff).performClick();
        assertTrue(offline());
    }

    @Test
    public void wrongPasswordShowsItsErrorText() {
        start();
        login("test0", "nope");
        Dialog failure = awaitDialog(R.id.failure_title2);
        assertEquals("错误号：1021", ((TextView) failure.findViewById(R.id.failure_title2)).getText().toString());
        assertTrue(((TextView) failure.findViewById(R.id.failure_title3)).getText().toString()
                .startsWith(LoginFragment.errortext_map.get("1021") + ", "));

        // failure_item3 opens the help page for the error code (1021 here) as a new activity,
        // which follow then shows.
        failure.findViewById(R.id.failure_item3).performClick();
        assertEquals("file:///android_asset/helps/1021.html",
                shadowOf((WebView) host.follow().findViewById(R.id.mFh_webview)).getLastLoadedUrl());
    }

    @Test
    public void logoutOfASessionThePortalEndedShowsTheFailure() throws Exception {
        start();
        login("test0", "test0");
        assertTrue(online());
        PortalManager other = portal();
        // The session is ended from the second client, so the app's own logout fails with 1011 and
        // the app still reports itself online.
        other.disconnect(other.find("").getSession().getId());

        tab.findViewById(R.id.bt_breakoff).performClick();
        Dialog failure = awaitDialog(R.id.failure_title2);
        assertEquals("错误号：1011", ((TextView) failure.findViewById(R.id.failure_title2)).getText().toString());
        assertEquals("true", tab.getIntent().getStringExtra(TabActivity.EXTRA_ISONLINE));
    }

    @Test
    public void aSavedPortalThatIsGoneIsForgottenAndDetectedAgain() throws Exception {
        int gone;
        // The socket is bound to a free port and then closed, so nothing listens on that port and
        // the saved portal cannot be reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            gone = socket.getLocalPort();
        }
        host.app.getSharedPreferences("Redirection", 0).edit().putString("Scheme_type", "http")
                .putString("Scheme_ip", "127.0.0.1").putInt("Scheme_port", gone)
                .putString("Scheme_uri", "/portal/api").commit();
        // A new start: the client holds no portal but the saved one.
        Field held = PortalAndroidClient.class.getDeclaredField("redirection");
        held.setAccessible(true);
        held.set(PortalAndroidClient.getInstance(), null);

        start();
        // The saved port has been replaced by the server's port, which shows that the portal was
        // detected again and saved.
        assertEquals(server.getPort(), host.app.getSharedPreferences("Redirection", 0).getInt("Scheme_port", 0));
        login("test0", "test0");
        assertTrue(online());
    }

    @Test
    public void heartbeatHoldsAWakeLockAndBluetoothEndsTheSession() {
        Config.HEART_SWITCH = Config.GUARDPRIVATE_SWITCH = true;
        start();
        login("test0", "test0");
        assertTrue(online());
        host.idle(500);
        // Idling 500 ms gives the heartbeat service time to start and take its wake lock before
        // the lock is checked.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // With both switches on, a Bluetooth connection broadcast has to stop the heartbeat
        // service, release its wake lock, show the toast and take the tab offline.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertTrue(host.await(20000, () -> host.service(HeartBeatService.class) == null));
        assertEquals("禁止网络共享，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isHeld());
        assertTrue(offline());
    }

    @Test
    public void qrLoginOutsideTheRegionIsRefusedAndInsideShowsRegionErrorsAndTheCode() throws Exception {
        Config.QR_SWITCH = true;
        host.wifi("10.0.2.15");
        tab = (TabActivity) host.start();
        host.idle(500);
        login("test0", "test0");
        Dialog failure = awaitDialog(R.id.failure_title2);
        assertEquals("错误号：7000", ((TextView) failure.findViewById(R.id.failure_title2)).getText().toString());
        failure.findViewById(R.id.failure_item2).performClick();

        host.wifi("100.64.0.2");
        login("test0", "nope");
        failure = awaitDialog(R.id.failure_title2);
        assertEquals("错误号：7021", ((TextView) failure.findViewById(R.id.failure_title2)).getText().toString());
        assertEquals("用户名或密码错误", ((TextView) failure.findViewById(R.id.failure_title3)).getText().toString());
        failure.findViewById(R.id.failure_item2).performClick();

        // tv_UserChoose brings up the QR code. ZXing then decodes it from the ImageView bitmap's
        // pixels.
        tab.findViewById(R.id.tv_UserChoose).performClick();
        host.idle(500);
        Bitmap code = ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertTrue(text, text.startsWith(Config.HU_BEI_URL + "?source-ip=100.64.0.2&source-mac="));
    }

    @Test
    public void huBeiErrorsMapDescriptionsToCodesAndTexts() {
        tab = (TabActivity) host.start();
        SAXHuBeiErr errors = new SAXHuBeiErr(tab);
        // The description is matched even though PASSWORD is upper case. Text that matches nothing
        // comes back with no code and itself as the text, and null gives an empty text.
        ErrorText mapped = errors.checkDescription("Wrong username or PASSWORD");
        assertEquals("7021", mapped.getCode());
        assertEquals("用户名或密码错误", mapped.getText());
        ErrorText both = errors.checkDescription("unknown or expired session");
        assertEquals("7011", both.getCode());
        assertEquals("会话已失效，请重新登录", both.getText());
        ErrorText unknown = errors.checkDescription("something else");
        assertNull(unknown.getCode());
        assertEquals("something else", unknown.getText());
        assertEquals("", errors.checkDescription(null).getText());
    }
}
