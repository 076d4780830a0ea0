// Stand-in for the GUI library's NetworkConfig: applies the proxy and timeout settings to the JVM's
// URL connections.
package zalmeno.crypto.gui.properties;

import java.net.Authenticator;

public class NetworkConfig {

    private final ClientProperties properties;

    NetworkConfig(ClientProperties properties) {
        this.properties = properties;
    }

    public void setProxyauthenticator(Authenticator authenticator) {
        Authenticator.setDefault(authenticator);
        String host = properties.get(NetworkProperties.PROXY_GENERIC_HOST, "");
        if (!"noProxy".equals(properties.get(NetworkProperties.PROXY_GENERIC_MODE, "noProxy")) && !host.isEmpty()) {
            // A host given as "http://host" or "socks://host" names the proxy type.
            String type = properties.get(NetworkProperties.PROXY_GENERIC_TYPE, "");
            int scheme = host.indexOf("://");
            if (scheme >= 0) {
                type = host.substring(0, scheme);
                host = host.substring(scheme + 3);
            }
            String port = properties.get(NetworkProperties.PROXY_GENERIC_PORT, "");
            String noProxyHosts = properties.get(NetworkProperties.NO_PROXY_HOSTS, "").replace(';', '|');
            if ("socks".equals(type)) {
                setProperty("socksProxyHost", host);
                setProperty("socksProxyPort", port);
                setProperty("socksNonProxyHosts", noProxyHosts);
            } else {
                for (String protocol : new String[] {"http", "https"}) {
                    setProperty(protocol + ".proxyHost", host);
                    setProperty(protocol + ".proxyPort", port);
                }
                setProperty("http.nonProxyHosts", noProxyHosts);
            }
        }
        setProperty("sun.net.client.defaultConnectTimeout", properties.get(NetworkProperties.CONNECTION_TIMEOUT, ""));
        setProperty("sun.net.client.defaultReadTimeout", properties.get(NetworkProperties.READ_TIMEOUT, ""));
    }

    private static void setProperty(String name, String value) {
        if (!value.isEmpty()) {
            System.setProperty(name, value);
        }
    }
}
