/*
 * Runnable carrying one failure code and message; when run, it maps the code through
 * ErrorCodeMapper and, only if manager.api.isReleased() holds, stops the api before calling the
 * callback's onFailed with the mapped code and the original message.
 */
package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.util.ErrorCodeMapper;
import com.welvaren.tempaccount.util.Logger;

class FailureNotifier implements Runnable {
    final int code;
    final String message;
    final TempUserLoaderImpl manager;

    FailureNotifier(TempUserLoaderImpl manager, int code, String message) {
        super();
        this.manager = manager;
        this.code = code;
        this.message = message;
    }

    public void run() {
        // Mapped before the release check, so the mapping runs even when nothing is reported.
        int resultCode = ErrorCodeMapper.toResultCode(this.code);
        if (!this.manager.api.isReleased()) {
            return;
        }

        Logger.debug("callBackFailed : code = " + this.code + ", msg = " + this.message + ", resultCode = " + resultCode);
        this.manager.api.stop();
        if (this.manager.callback != null) {
            Logger.debug("event => callBack onFailed");
            this.manager.callback.onFailed(resultCode, this.message);
        }
    }
}
