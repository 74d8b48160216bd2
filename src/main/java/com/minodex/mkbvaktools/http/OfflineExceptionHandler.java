/*
 * Declares a single no-argument callback, handleOfflineException, for implementing classes to
 * provide.
 */
package com.minodex.mkbvaktools.http;

public interface OfflineExceptionHandler {

    public abstract void handleOfflineException();

}
