/*
 * Folds the flow's detailed negative codes into seven coarser result codes for the host's
 * onFailed, so the host learns the kind of failure rather than the step that failed.
 */
package com.welvaren.tempaccount.util;

/**
 * Maps the internal failure codes of the flow to the result codes the host receives in
 * OnGetTempUserCallBack.onFailed, one per kind of failure. Internal codes: -1 no gameKey, -2
 * timeout, -5 network, -6 server answered an error code, -20/-21/-22 device key (decode, server
 * error, empty), -31 temp login refused, -41 game info refused, -99 unreadable answer.
 */
public class ErrorCodeMapper {
    /** gameKey was not set (TempUserManager.setGameKey). */
    public static final int RESULT_NOT_INITIALIZED = -1;
    /** The request did not finish in time. */
    public static final int RESULT_TIMEOUT = -2;
    /** The server could not be reached or answered with an error code. */
    public static final int RESULT_NETWORK = -3;
    /** The server does not know the game (gamekey). */
    public static final int RESULT_GAME_INFO = -4;
    /** The key for this device's id files could not be had or did not open them. */
    public static final int RESULT_DEVICE_KEY = -5;
    /** The server refused the temp login. */
    public static final int RESULT_LOGIN = -6;
    /** The server's answer could not be read. */
    public static final int RESULT_BAD_RESPONSE = -7;

    private ErrorCodeMapper() {
    }

    /** Codes outside the list above are passed on unchanged. */
    public static int toResultCode(int internalCode) {
        // Several codes fold together: -5 and -6 both give -3, and -20, -21 and -22 all give -5,
        // so the host cannot tell them apart; -1 and -2 map to themselves.
        switch (internalCode) {
            case -1:
                return RESULT_NOT_INITIALIZED;
            case -2:
                return RESULT_TIMEOUT;
            case -5:
            case -6:
                return RESULT_NETWORK;
            case -41:
                return RESULT_GAME_INFO;
            case -20:
            case -21:
            case -22:
                return RESULT_DEVICE_KEY;
            case -31:
                return RESULT_LOGIN;
            case -99:
                return RESULT_BAD_RESPONSE;
            // The pass-through range overlaps the result codes: an unlisted internal -4 would
            // reach the host as RESULT_GAME_INFO.
            default:
                return internalCode;
        }
    }
}
