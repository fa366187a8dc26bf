/*
 * RequestCallback base that tracks requests in flight in one static list and lets all of them be
 * flagged cancelled at once. onStart registers the request, and onSuccess and onFailure unregister
 * it, so subclasses that override these must call super to keep the list accurate. Cancelling only
 * sets a flag, and subclasses check isCancelled() to drop late results.
 */
package com.welvaren.tempaccount.login.base;

import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.ResponseInfo;
import com.welvaren.xutils.http.callback.RequestCallback;

import java.util.ArrayList;
import java.util.Iterator;

public class CancellableRequest extends RequestCallback {
    private boolean cancelled;
    // Requests that have started and not yet finished, so cancelAll() can flag them
    private static ArrayList activeRequests;

    static {
        CancellableRequest.activeRequests = new ArrayList();
    }

    public CancellableRequest() {
        super();
        this.cancelled = false;
    }

    public static void cancelAll() {
        // Each listed request is flagged, then the list is emptied, so when a flagged request's
        // response arrives unregisterActive finds nothing and returns.
        for (Iterator iterator = CancellableRequest.activeRequests.iterator(); iterator.hasNext(); ) {
            CancellableRequest request = (CancellableRequest) iterator.next();
            if (request != null) {
                request.cancel();
            }
        }

        CancellableRequest.activeRequests.clear();
    }

    private static void registerActive(CancellableRequest request) {
        if (request != null) {
            try {
                // contains() keeps a request from being listed twice if onStart runs again.
                if (CancellableRequest.activeRequests.contains(request)) {
                    return;
                }

                CancellableRequest.activeRequests.add(request);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

    }

    private static void unregisterActive(CancellableRequest active) {
        if (active != null) {
            try {
                if (!CancellableRequest.activeRequests.contains(active)) {
                    return;
                }

                CancellableRequest.activeRequests.remove(active);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void cancel() {
        this.cancelled = true;
    }

    protected boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * No-op hook left for subclasses.
     */
    public void onKeyResult(String tag, ResponseInfo result) {
    }

    /**
     * The default hook only prints the exception's stack trace; TransformKeyListener calls it from
     * onFailure.
     */
    public void onNetworkError(String tag, HttpException error, String msg) {
        error.printStackTrace();
    }

    @Override
    public void onStart() {
        super.onStart();
        CancellableRequest.registerActive(this);
    }

    @Override
    public void onLoading(long total, long current, boolean isUploading) {
        super.onLoading(total, current, isUploading);
    }

    @Override
    public void onSuccess(ResponseInfo result) {
        CancellableRequest.unregisterActive(this);
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        CancellableRequest.unregisterActive(this);
    }

}
