// Stand-in for the VPN work module's model (org.strongswan.android.vpnwork.VpnModel): holds the
// error code and text that VpnMananger.connectFailure gives.
package org.strongswan.android.vpnwork;

public class VpnModel {

    public static class Errorbean {
        private final String errcode;
        private final String errString;

        public Errorbean(String errcode, String errString) {
            this.errcode = errcode;
            this.errString = errString;
        }

        public String getErrcode() {
            return errcode;
        }

        public String getErrString() {
            return errString;
        }
    }
}
