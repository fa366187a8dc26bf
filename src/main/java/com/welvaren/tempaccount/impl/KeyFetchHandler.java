/*
 * Takes the fetched key to the next login step: it asks manager.api for a signature and, depending
 * on the result, ends with success, fails, or starts tempLogin with the manager's login listener.
 */
package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.login.base.KeyFetchCallback;
import com.welvaren.tempaccount.util.Logger;

class KeyFetchHandler implements KeyFetchCallback
{
    final TempUserLoaderImpl manager;

    KeyFetchHandler(TempUserLoaderImpl manager)
    {
        super();
        this.manager = manager;
    }

    public void onFailure(int code, String msg)
    {
        Logger.debug("get key failed : " + msg);
        this.manager.postFailure(code, msg);
    }

    public void onKeyFetched(String key)
    {
        String sign;
        // A null signature ends the flow as a success with a null user, while an empty string or
        // "null" in any letter case, such as "NULL", fails with -20.
        if ((sign = this.manager.api.getSignature(key)) == null)
        {
            this.manager.postSuccess(null);
        }
        else if (sign.length() == 0 || sign.equalsIgnoreCase("null"))
        {
            this.manager.postFailure(-20, "use net key decode failed");
        }
        else
        {
            this.manager.api.tempLogin(sign, this.manager.loginListener);
        }
    }
}
