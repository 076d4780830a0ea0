// Stand-in for the library's Constants: the name of the shared logger.
package it.actalis.vol.utils;

public class Constants {

    public static final String CAPI_LOGGER_NAME = "CAPI";
}
