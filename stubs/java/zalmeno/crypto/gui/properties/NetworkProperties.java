// Stand-in for the GUI library's NetworkProperties: the settings keys of the proxy and the connection timeouts.
package zalmeno.crypto.gui.properties;

public enum NetworkProperties implements PropertyKey {
    PROXY_GENERIC_MODE("network.proxy.generic.mode"),
    PROXY_GENERIC_TYPE("network.proxy.generic.type"),
    PROXY_GENERIC_HOST("network.proxy.generic.host"),
    PROXY_GENERIC_PORT("network.proxy.generic.port"),
    PROXY_GENERIC_USER("network.proxy.generic.user"),
    PROXY_GENERIC_PSW("network.proxy.generic.psw"),
    PROXY_LDAP_MODE("network.proxy.ldap.mode"),
    PROXY_LDAP_TYPE("network.proxy.ldap.type"),
    NO_PROXY_HOSTS("network.proxy.nohosts"),
    CONNECTION_TIMEOUT("network.connection.timeout"),
    READ_TIMEOUT("network.read.timeout");

    private final String value;

    NetworkProperties(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
