package com.seltevo.vkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.widget.TextView;

import com.seltevo.vkeeper.start.AppHost;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.vpn.VpnHttpServer;

/** The VPN variant's version check at the tab screen's start, then the download. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    private final AppHost host = new AppHost();
    private VpnHttpServer server;

    private void serve(String newest) throws IOException {
        server = VpnHttpServer.start(0, 0, newest);
        host.app.getSharedPreferences("vpnpro", Context.MODE_PRIVATE).edit().putString("VersionIP", "127.0.0.1")
                .putString("versionPort", String.valueOf(server.getVersionPort())).commit();
        host.app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerVersionAtStartShowsTheDialogAndDownloads() throws IOException {
        serve("1.2.0");
        host.start();
        assertTrue(host.await(20000, () -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否升级到版本1.2.0", ((TextView) dialog.findViewById(R.id.failure_title3)).getText().toString());

        dialog.findViewById(R.id.failure_item3).performClick();
        DownloadManager downloads = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://127.0.0.1:" + server.getVersionPort() + "/download/vkeeper-1.2.0.apk",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }
}
