package com.cyreno.advertising;

/**
 * Receives the result of a test request made with requestAdFromSource; source is the source name.
 */
public interface AdTestListener2 {

    void requestSuccessfull(String source);

    void requestFailed(String source, String message);

}
