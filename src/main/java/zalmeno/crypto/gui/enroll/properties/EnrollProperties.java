/*
 * Names the enrollment settings. Each constant carries the key it is stored under, such as
 * "enroll.url.schema", and returns it through PropertyKey.getValue.
 */
package zalmeno.crypto.gui.enroll.properties;

import zalmeno.crypto.gui.properties.PropertyKey;

/**
 * The settings keys of the enrollment program.
 */
public enum EnrollProperties implements PropertyKey {
    SIGNED_TOKEN_CACHE("enroll.signed.token.cache"),
    URL_SCHEMA("enroll.url.schema");

    private final String value;

    EnrollProperties(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
