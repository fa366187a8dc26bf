/*
 * Carries the outcome of an asynchronous call as a code and a message, plus either a success flag
 * or a JSON payload. Each constructor fills only one of the two, so the other keeps its default of
 * false or null.
 */
package app.async;

import org.json.JSONObject;

/**
 * Store both result and data.
 */
public class AsyncResult {
    private int code;
    private boolean success;
    private String message;
    private JSONObject data;

    public AsyncResult(int code, boolean success, String message) {
        this.code = code;
        this.success = success;
        this.message = message;
    }

    public AsyncResult(int code, JSONObject data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Prints only the code, success flag and message. The data payload is left out, so a
     * data-carrying result always shows mResult=false.
     */
    @Override
    public String toString() {
        return "AsyncResult{" +
                "mCode=" + code +
                ", mResult=" + success +
                ", mMessage='" + message + '\'' +
                '}';
    }
}
