package app.core.pay;

import android.content.Context;

/**
 * The application context that SdkContext holds.
 */
public final class ContextHolder {
    private ContextHolder() {
    }

    public static Context getContext() {
        return SdkContext.getAppContext();
    }
}
