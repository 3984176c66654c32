/*
 * Stand-in for the Cast Companion Library, which no registry serves: a command the receiver refused.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {
}
