// Stand-in for the core library's CapiException: the checked error of its services.
package it.actalis.ellips.capi.core;

public class CapiException extends Exception {

    public CapiException(String message) {
        super(message);
    }
}
