/*
 * Unchecked exception for graph errors, with an optional cause kept for chaining.
 */
package org.miteto.core;

public class MiteToException extends RuntimeException {

    public MiteToException(String message) {
        super(message);
    }

    public MiteToException(String message, Throwable cause) {
        super(message, cause);
    }
}
