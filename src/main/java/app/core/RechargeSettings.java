/*
 * Process-wide holder of the recharge settings. The nested Builder collects values into a Settings
 * object, and build hands it to SettingsApplier, which stores it in this singleton. Until build
 * runs, settings is null, so every getter except hasSettings, and toString and setSupportExcess
 * too, throws a NullPointerException. hasSettings is the way to check first.
 */
package app.core;

import android.content.pm.ActivityInfo;

import app.recharge.settings.SettingsApplier;
import app.recharge.settings.SettingsApplier.Settings;

import cn.m4399.recharge.utils.common.Logger;

/**
 * Holds the recharge settings.
 */
public class RechargeSettings {
    private Settings settings;
    private static RechargeSettings instance;

    private RechargeSettings() {
    }

    /**
     * Creates the single instance lazily. It is synchronized so that concurrent first calls share
     * one object.
     */
    public static synchronized RechargeSettings getInstance() {
        if (instance == null)
            instance = new RechargeSettings();
        return instance;
    }

    public final boolean hasSettings() {
        return settings != null;
    }

    public final String getGameUnion() {
        return settings.getGameUnion();
    }

    public final String getGameName() {
        return settings.getGameName();
    }

    public final int getOrientation() {
        return settings.getOrientation();
    }

    public final boolean isSupportExcess() {
        return settings.isSupportExcess();
    }

    public void setSupportExcess(boolean supportExcess) {
        this.settings.setSupportExcess(supportExcess);
    }

    public final String getServerId() {
        return settings.getServerId();
    }


    /**
     * Keeps the given reference, not a copy, so later changes to that Settings object show through
     * the getters.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        return "RechargeSettings: {"
                + "gameUnion: " + getGameUnion()
                + ", gameName" + getGameName()
                + ", orientation: " + getOrientation()
                + ", supportExcess: " + isSupportExcess()
                + ", serverId: " + getServerId() + "}";
    }

    /**
     * Each Builder starts from the Settings defaults: debugging off, orientation 0, excess off and
     * null strings. Nothing takes effect until build.
     */
    public static class Builder {
        private SettingsApplier settingsApplier;
        private Settings settings;

        public Builder() {
            settingsApplier = new SettingsApplier();
            settings = new Settings();
        }

        public Builder setSupportExcess(boolean supportExcess) {
            settings.setSupportExcess(supportExcess);
            return this;
        }

        public Builder setGameUnion(String gameUnion) {
            settings.setGameUnion(gameUnion);
            return this;
        }

        public Builder setGameName(String gameName) {
            settings.setGameName(gameName);
            return this;
        }

        public Builder setOrientation(int orientation) {
            // Only landscape (0), portrait (1), sensor landscape (6) and sensor portrait (7) are accepted.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                settings.setOrientation(orientation);
            // Any other value is ignored without notice, and the previous orientation is kept;
            // that is 0 unless set earlier.
            return this;
        }

        /**
         * Debugger enabled?
         */
        public Builder setEnabled(boolean enabled) {
            settings.setEnabled(enabled);
            return this;
        }

        public Builder setServerId(String serverId) {
            settings.setServerId(serverId);
            return this;
        }

        /**
         * Each call installs this builder's Settings object in RechargeSettings and sets the
         * logger's debug flag from it. Calling it again after more setters re-applies the same
         * object.
         */
        public void build() {
            settingsApplier.applySettings(settings);
            // toString succeeds here only because the settings were installed on the line above.
            Logger.logVerbose("After RechargeSettings created: " + RechargeSettings.getInstance());
        }
    }
}
