/*
 * Settings object built through the nested Builder, which writes straight into one private
 * instance; build returns that same instance, so a setter called after build still changes the
 * returned config. Defaults are landscape orientation, the left float position, logo style 0 and
 * debug off.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * The host game's settings for the SDK, made with a Builder.
 */
public class OperateCenterConfig {
    /**
     * Side of the screen where the float ball starts.
     */
    public enum PopWinPosition {
        POS_LEFT, POS_RIGHT, POS_TOP, POS_BOTTOM
    }

    /**
     * Always the application context, taken in the Builder, so the config holds no activity.
     */
    private Context appContext;
    private String gameKey;
    private boolean debugEnabled;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private int popLogoStyle;
    private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;

    private OperateCenterConfig() {
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameKey() {
        return gameKey;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * 0 to 3, the float ball's logo.
     */
    public int getPopLogoStyle() {
        return popLogoStyle;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    @Override
    public String toString() {
        // Leaves out the context and lists only the plain settings.
        return "OperateCenterConfig: {gameKey: " + gameKey + ", debugEnabled: " + debugEnabled
                + ", orientation: " + orientation + ", popLogoStyle: " + popLogoStyle
                + ", popWinPosition: " + popWinPosition + "}";
    }

    public static class Builder {
        private OperateCenterConfig config;

        public Builder(Context context) {
            config = new OperateCenterConfig();
            // getApplicationContext keeps a long-lived context instead of the caller's activity.
            config.appContext = context.getApplicationContext();
        }

        public Builder setGameKey(String gameKey) {
            config.gameKey = gameKey;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            config.debugEnabled = debugEnabled;
            return this;
        }

        /**
         * One of ActivityInfo's SCREEN_ORIENTATION_* values.
         */
        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        /**
         * No range check is made; any int is stored as given.
         */
        public Builder setPopLogoStyle(int popLogoStyle) {
            config.popLogoStyle = popLogoStyle;
            return this;
        }

        /**
         * A null position is stored as is, replacing the POS_LEFT default.
         */
        public Builder setPopWinPosition(PopWinPosition position) {
            config.popWinPosition = position;
            return this;
        }

        public OperateCenterConfig build() {
            // Returns the builder's own instance, not a copy, so building twice gives the same
            // object.
            return config;
        }
    }
}
