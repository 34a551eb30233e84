/*
 * Checked exception whose constructors mirror Exception's and pass any message and cause straight
 * through, so callers must catch or declare it.
 */
package com.ralmevio.eobject.sim.exception;

import java.io.Serializable;

public class SimProviderException extends Exception implements Serializable {

    private static final long serialVersionUID = 1L;

    public SimProviderException() {
    }

    public SimProviderException(String msg, Throwable ex) {
        super(msg, ex);
    }

    public SimProviderException(String msg) {
        super(msg);
    }

    public SimProviderException(Throwable ex) {
        super(ex);
    }
}
