// Stand-in for the GUI library's proxy Authenticator: answers a proxy's login request with the
// user and password of the settings.
package zalmeno.crypto.gui.form.proxy;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class CryptoGuiProxyAuthenticator extends Authenticator {

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        ClientProperties properties = ClientProperties.getInstance();
        String user = properties.get(NetworkProperties.PROXY_GENERIC_USER);
        if (getRequestorType() != RequestorType.PROXY || user == null) {
            return null;
        }
        return new PasswordAuthentication(user, properties.get(NetworkProperties.PROXY_GENERIC_PSW, "").toCharArray());
    }
}
