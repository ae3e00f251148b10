// Stand-in for the VPN work module's manager (org.strongswan.android.vpnwork.VpnMananger): keeps
// the controller of a connect attempt and turns failure codes into an error code and text.
package org.strongswan.android.vpnwork;

import org.strongswan.android.vpnwork.VpnModel.Errorbean;

public class VpnMananger {

    private VpnController vpnController;

    public void setVpnload(VpnController vpnController) {
        this.vpnController = vpnController;
    }

    public void loading() {
        vpnController.loading();
    }

    /**
     * err is a VpnStateService.ErrorState ordinal (0 to 5) or a network check code of
     * LoginFragment (6 to 9). Anything else is the generic error 105.
     */
    public Errorbean connectFailure(int err) {
        switch (err) {
            case 0:
                return new Errorbean("0", "无错误");
            case 1:
                return new Errorbean("101", "用户认证失败，请检查用户名和密码");
            case 2:
                return new Errorbean("102", "服务器身份认证失败");
            case 3:
                return new Errorbean("103", "无法解析服务器域名");
            case 4:
                return new Errorbean("104", "无法连接服务器");
            case 6:
                return new Errorbean("6", "WiFi已关闭，请打开WiFi后重试");
            case 7:
                return new Errorbean("7", "当前WiFi无法连接服务端，请切换到手机4G网络重试");
            case 8:
                return new Errorbean("8", "当前WiFi无法连接外网");
            case 9:
                return new Errorbean("9", "安全连接服务的IP、域名或端口为空");
            case 5:
            default:
                return new Errorbean("105", "连接失败，未知错误");
        }
    }
}
