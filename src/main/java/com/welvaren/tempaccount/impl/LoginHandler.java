/*
 * Bridges the temporary-login callback to the manager: a failure logs its code and passes code and
 * message to manager.postFailure, and a result passes the user to manager.postSuccess.
 */
package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.login.base.LoginCallback;
import com.welvaren.tempaccount.util.Logger;

class LoginHandler implements LoginCallback
{
    final TempUserLoaderImpl manager;

    LoginHandler(TempUserLoaderImpl manager)
    {
        super();
        this.manager = manager;
    }

    public void onFailure(int code, String msg)
    {
        Logger.debug("temp login failed : " + code);
        this.manager.postFailure(code, msg);
    }

    public void onResult(TempUser user)
    {
        Logger.debug("temp login success");
        this.manager.postSuccess(user);
    }
}
