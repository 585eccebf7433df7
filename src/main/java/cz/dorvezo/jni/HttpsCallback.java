/*
 * Single-method callback carrying an HTTP status code and response text from the native HTTPS
 * calls.
 */
package cz.dorvezo.jni;

/**
 * Receives the result of JNI.getHttps, postHttps and postSipLog.
 */
public interface HttpsCallback {
    void onResponse(int httpCode, String response);
}
