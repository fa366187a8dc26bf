/*
 * Makes the built Settings active. The logger's debug flag follows the enabled value, and the same
 * Settings object becomes the one RechargeSettings reads.
 */
package app.recharge.settings;

import app.core.RechargeSettings;

import cn.m4399.recharge.utils.common.Logger;

/**
 * Applies the settings to the logger and to RechargeSettings.
 */
public final class SettingsApplier {
    public void applySettings(Settings settings) {
        Logger.setDebugEnabled(settings.isEnabled());
        RechargeSettings.getInstance().setSettings(settings);
    }

    /**
     * Plain value holder filled by RechargeSettings.Builder. The getters return exactly what the
     * setters stored, with no checks of their own.
     */
    public static class Settings {
        private boolean enabled = false;
        private String gameUnion;
        private String gameName;
        /**
         * 0 is the landscape constant, one of the values the builder's orientation check accepts.
         */
        private int orientation = 0;
        private boolean supportExcess = false;
        private String serverId;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getGameUnion() {
            return gameUnion;
        }

        public void setGameUnion(String gameUnion) {
            this.gameUnion = gameUnion;
        }

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public boolean isSupportExcess() {
            return supportExcess;
        }

        public void setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }
    }
}
