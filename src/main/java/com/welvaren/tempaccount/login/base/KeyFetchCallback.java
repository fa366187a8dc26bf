/*
 * Receives the fetched device-file key, or a failure code and message.
 */
package com.welvaren.tempaccount.login.base;

/**
 * Result of temp_key: the key that opens this device's id files.
 */
public interface KeyFetchCallback {

    void onKeyFetched(String key);

    void onFailure(int code, String msg);
}
