// Stand-in for Millennial Media's MMException.
package com.millennialmedia;

public class MMException extends Exception {
    public MMException(String message) {
        super(message);
    }
}
