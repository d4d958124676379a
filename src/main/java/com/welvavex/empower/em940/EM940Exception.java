package com.welvavex.empower.em940;

/**
 * This checked exception is thrown by EM940Device calls. Remote and IPC failures are passed in as
 * its cause.
 */
public class EM940Exception extends Exception {
    /**
     * Creates an EM940Exception with a null detail message.
     */
    public EM940Exception() {
    }

    /**
     * Creates an EM940Exception with the specified detail message.
     */
    public EM940Exception(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Creates an EM940Exception with the specified detail message and cause.
     */
    public EM940Exception(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Creates an EM940Exception with the specified cause.
     */
    public EM940Exception(Throwable throwable) {
        super(throwable);
    }
}
