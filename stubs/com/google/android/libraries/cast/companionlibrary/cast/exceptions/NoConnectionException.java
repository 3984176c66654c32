/*
 * Stand-in for the Cast Companion Library, which no registry serves: a call made while no receiver is connected.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

    public NoConnectionException(String message) {
        super(message);
    }
}
