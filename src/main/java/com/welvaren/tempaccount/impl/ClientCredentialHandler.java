/*
 * Adapts the client-credential step to the manager: a failure is logged and its code and message
 * pass unchanged to manager.postFailure, and a success hands the id and key to
 * manager.initWithCredentials.
 */
package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.login.base.ClientCredentialCallback;
import com.welvaren.tempaccount.util.Logger;

class ClientCredentialHandler implements ClientCredentialCallback
{
    final TempUserLoaderImpl manager;

    ClientCredentialHandler(TempUserLoaderImpl manager)
    {
        super();
        this.manager = manager;
    }

    public void onFailed(int code, String msg)
    {
        Logger.debug("key transform failed : " + msg);
        this.manager.postFailure(code, msg);
    }

    public void onSuccess(String clientId, String clientKey)
    {
        this.manager.initWithCredentials(clientId, clientKey);
    }
}
