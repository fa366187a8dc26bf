/*
 * Receives the temp login outcome: a possibly null user, or a failure.
 */
package com.welvaren.tempaccount.login.base;

import com.welvaren.tempaccount.TempUser;

/**
 * Result of temp_login; user may be null when the server gave no suid.
 */
public interface LoginCallback {

    void onResult(TempUser user);

    void onFailure(int code, String msg);
}
