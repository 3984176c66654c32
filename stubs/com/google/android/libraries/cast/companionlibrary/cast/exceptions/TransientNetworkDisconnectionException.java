/*
 * Stand-in for the Cast Companion Library, which no registry serves: a connection to the receiver that dropped for a while.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
