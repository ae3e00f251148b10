// Stand-in for the VPN work module's controller (org.strongswan.android.vpnwork.VpnController):
// told by VpnMananger.loading that a connect attempt is under way.
package org.strongswan.android.vpnwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VpnController {

    private final Logger logger = LoggerFactory.getLogger(VpnController.class);

    public void loading() {
        logger.info("vpn connect attempt under way");
    }
}
