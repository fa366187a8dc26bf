/*
 * Receives the game-info answer: client id and key, or a failure.
 */
package com.welvaren.tempaccount.login.base;

/**
 * Result of get_shouyou_game: the game's client credentials.
 */
public interface ClientCredentialCallback {

    void onSuccess(String clientId, String clientKey);

    void onFailed(int code, String msg);
}
