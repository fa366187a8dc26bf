/*
 * Lazily created singleton that answers whether a user is signed in. It recomputes the flag from
 * DeviceManager on every query instead of caching it, so the answer follows sign-ins and sign-outs
 * made elsewhere.
 */
package app.sdk.core;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * The signed-in session as the recharge pages see it, read from DeviceManager's user.
 */
public class SdkSession {
    private static SdkSession instance;
    private boolean loggedIn;

    private SdkSession() {
    }

    public static synchronized SdkSession getInstance() {
        if (instance == null) {
            instance = new SdkSession();
        }
        return instance;
    }

    /**
     * Reads the sign-in state again from DeviceManager.
     */
    public void refresh() {
        DeviceManager manager = DeviceManager.getInstance();
        // Before DeviceManager is initialized there is no user to read, so the session counts as
        // signed out.
        UserInfo user = manager.isInitialized() ? manager.getUserInfo() : null;
        // Both uid and state must be non-empty; a user with either one missing still counts as
        // signed out.
        loggedIn = user != null
                && !StringUtils.isEmpty(user.getUid())
                && !StringUtils.isEmpty(user.getState());
    }

    /**
     * True while a user is signed in.
     */
    public boolean isLoggedIn() {
        refresh();
        return loggedIn;
    }
}
