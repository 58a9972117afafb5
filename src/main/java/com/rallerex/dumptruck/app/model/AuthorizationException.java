/*
 * Checked exception whose only state is the message handed to the superclass.
 */
package com.rallerex.dumptruck.app.model;

public class AuthorizationException extends Exception {

    public AuthorizationException(String message) {
        super(message);
    }
}
