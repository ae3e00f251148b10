// Stand-in for strongSwan's charon daemon service (org.strongswan.android.logic.CharonVpnService).
// It has no IKE daemon and no tunnel: it looks up the gateway and reports the state as the daemon
// would, through VpnStateService.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharonVpnService extends Service {

    private final Logger logger = LoggerFactory.getLogger(CharonVpnService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String gateway = intent.getStringExtra("gateway");
        logger.info("connecting profile {} to {} as {}", intent.getStringExtra("name"), gateway,
                intent.getStringExtra("username"));
        VpnStateService.change(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.NO_ERROR);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress.getByName(gateway);
                    VpnStateService.change(VpnStateService.State.CONNECTED, null);
                } catch (UnknownHostException e) {
                    logger.error("gateway lookup failed: " + e.getMessage());
                    VpnStateService.change(null, VpnStateService.ErrorState.LOOKUP_FAILED);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
