// Stand-in for strongSwan's VPN profile (org.strongswan.android.data.VpnProfile): the one profile
// that LoginFragment fills and reads back to start CharonVpnService.
package org.strongswan.android.data;

public class VpnProfile {

    private static final VpnProfile instance = new VpnProfile();

    private String name;
    private String gateway;
    private String username;
    private String password;

    public static VpnProfile getinstance() {
        return instance;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
